/*
 * Opens the AWT interactive panel in conversion mode, filling the whole screen. New graphics
 * windows are also made screen-sized and show their controls.
 */
package calrira.gui;

import calrira.graphics.GraphicsViewFactory;

import java.awt.Dimension;
import java.awt.Toolkit;

public class FullScreenAWTStarter
{
   public void init(String[] args, boolean prime, boolean showMenu, 
                    boolean addAccelerators)
   {
      InteractivePanel panel = new InteractivePanel(InteractiveController.MODE_CONVERT, false, prime);

      Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
      panel.setWidth(d.width);
      panel.setHeight(d.height);

      GraphicsViewFactory factory = panel.getInterpreter().getEnvironment().getGraphicsViewFactory();
      factory.setNewWindowSize(d.width, d.height);
      factory.setShowControlsOnWindows(true);

      // Arguments are handed to the controller only after the panel and the graphics factory have
      // been sized.
      panel.getController().parseArguments( args );

      InteractivePanel.initializeFrame(panel, showMenu, addAccelerators);
   }

   /**
    * Always primes the interpreter and shows the menu and adds menu shortcuts.
    */
   public static void main(String[] args)
   {
      FullScreenAWTStarter fs = new FullScreenAWTStarter();
      fs.init(args, true, true, true);
   }
}
