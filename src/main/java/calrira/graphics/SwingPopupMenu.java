/*
 * A Swing popup menu with one Print item that calls printRequested on the given GraphicsView. The
 * menu registers itself as a mouse listener on the parent component. It shows itself at the
 * pointer whenever a press or release is the platform's popup trigger.
 */
package calrira.graphics;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

/**
 * Contains a right-click popup menu for the graphics scene.  Uses Swing (J-prefixed) objects.
 */

public class SwingPopupMenu extends JPopupMenu implements MouseListener {

   private JMenuItem printMenuItem;
   private Component parent;
   private final GraphicsView gv;
   

   public SwingPopupMenu(Component parent, GraphicsView gv) {
      super("Graphics");
      this.parent = parent;
      this.gv = gv;
      initGUI();
   }


   private void initGUI() {
      printMenuItem = new JMenuItem("Print...", KeyEvent.VK_P);

      printMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, InputEvent.CTRL_DOWN_MASK));

      printMenuItem.addActionListener(new ActionListener() {
           public void actionPerformed(ActionEvent ae) {
              gv.printRequested();
           }
      });

      add(printMenuItem);

      // Registration happens here, so constructing the menu is enough to attach it to the parent.
      parent.addMouseListener(this);

   }
      
   public void mousePressed(MouseEvent e) {
      // Both press and release are checked because platforms differ on which one is the popup
      // trigger.
      maybeShowPopup(e);
   }

   public void mouseReleased(MouseEvent e) {
      maybeShowPopup(e);
   }

   public void mouseClicked(MouseEvent e) {
   }

   public void mouseEntered(MouseEvent e) {
   }

   public void mouseExited(MouseEvent e) {
   }

   private void maybeShowPopup(MouseEvent e) {
      if (e.isPopupTrigger()) {
         show(e.getComponent(), e.getX(), e.getY());
      }
   }
}
