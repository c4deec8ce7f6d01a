package calrira.gui;

import calrira.graphics.GraphicsViewFactory;

import java.awt.Dimension;
import java.awt.Toolkit;

public class FullScreenAWTStarter
{
   /**
    * The screen size is applied before the arguments are parsed, so any size option that is parsed
    * is set after it.
    */
   public void init(String[] args, boolean prime, boolean showMenu, 
                    boolean showStatus)
   {
      InteractivePanel panel = new InteractivePanel(InteractiveController.MODE_CONVERT, false, prime);

      Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
      panel.setWidth(d.width);
      panel.setHeight(d.height);

      GraphicsViewFactory factory = panel.getInterpreter().getEnvironment().getGraphicsViewFactory();
      factory.setNewWindowSize(d.width, d.height);
      factory.setShowControlsOnWindows(true);

      panel.getController().parseArguments( args );

      InteractivePanel.initializeFrame(panel, showMenu, showStatus);
   }

   /**
    * Always primes the interpreter and shows both the menu and the status bar.
    */
   public static void main(String[] args)
   {
      FullScreenAWTStarter fs = new FullScreenAWTStarter();
      fs.init(args, true, true, true);
   }
}
