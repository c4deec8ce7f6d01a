/*
 * Adapts ActionListener to PrintRequestListener: each action event, whatever it contains, triggers
 * one printRequested call.
 */
package calrira.graphics;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class PrintActionListener implements ActionListener {
   private PrintRequestListener prl;

   public PrintActionListener(PrintRequestListener prl) {
      this.prl = prl;
   }

   public void actionPerformed(ActionEvent evt) {
      prl.printRequested();
   }
}
