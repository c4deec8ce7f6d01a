/*
 * Reads launcher flags from the command line, records the requested front end in static flags, and
 * then passes the leftover arguments to one entry point. parseArguments has to run before the
 * dispatch in main, because the dispatch only reads the flags it sets. The AWT choice is checked
 * first, then full screen, then the Swing panel. With no flag, the plain interpreter runs. If no
 * display is available, the HeadlessException handler rebuilds the arguments and starts
 * command-line mode instead.
 */
package calrira.gui;

import calrira.parser.Calrira;

import java.awt.HeadlessException;
import java.util.Vector;

/**
 * This starts Calrira in the appropriate manner for the requested
 * interface.
 */
public class CalriraStarter
{
   /**
    * These flags start false and are only ever set to true, so when several flags are given, the
    * dispatch order in main decides which one wins.
    */
   private static boolean startAWT          = false;
   private static boolean startSwing        = false;
   private static boolean startFullScreen   = false;
   private static boolean startProgramming = false;
   private static boolean startOneLine     = false;
   private static boolean startMultiLine   = false;

   /**
    * Removes only --awt, --gui, --swing and --fullscreen. It keeps -1, -3, --prog and -open with
    * its name so the panel's controller can act on them. For example, ["--awt", "-open", "f"]
    * becomes ["-open", "f"].
    */
   private static String[] parseArguments(String[] args) 
   {
      int                       i;
      int                       len;
      Vector<String>            remainingArgs;
      String[]                  returnArgs;

      len = args.length;
      i = 0;

      // First copy all unconsumed arguments back into our array
      remainingArgs = new Vector<String>(args.length);

      while (i < len)
      {
         if (args[i].equals("--awt")) {
            startAWT = true;
         } 
         else if (args[i].equals("--gui")) {
            startSwing = true;
         }
         else if (args[i].equals("--swing")) {
            startSwing = true;
         }
         else if (args[i].equals("--fullscreen")) {
            startFullScreen = true;
         }
         else if (args[i].equals("-open") || args[i].equals("--open")) {
            startSwing = true;
            startProgramming = true;
            // If -open has no name after it, it is dropped from the output, but the Swing panel is
            // still chosen.
            if (i + 1 < len) {
               remainingArgs.addElement(args[i]);
               ++i;
               remainingArgs.addElement(args[i]);
            }
            else {
               System.err.println("Missing file name after " + args[i]);
            }
         }
         else if (args[i].equals("--prog")) {
            startSwing = true;
            startProgramming = true;
            remainingArgs.addElement(args[i]);
         }
         else if (args[i].equals("-1")) {
            startSwing = true;
            startOneLine = true;
            remainingArgs.addElement( args[i] );
         }
         else if (args[i].equals("-3")) {
            startSwing = true;
            startMultiLine = true;
            remainingArgs.addElement( args[i] );
         }
         else {
            remainingArgs.addElement( args[i] );
         }

         ++i;
      }

      returnArgs = new String[ remainingArgs.size() ];

      for (i=0; i<remainingArgs.size(); i++)
      {
         returnArgs[i] = remainingArgs.elementAt(i);
      }

      return returnArgs;
   }

   public static void main(String[] args) 
   {
      String[]            remainingArgs;

      remainingArgs = parseArguments( args );

      try
      {
         if (startAWT)
            InteractivePanel.main( remainingArgs );
         else if (startFullScreen)
            FullScreenAWTStarter.main( remainingArgs );
         else if (startSwing || startProgramming || startOneLine || startMultiLine)
            SwingInteractivePanel.main( remainingArgs );
         else 
            Calrira.main( remainingArgs );
      }
      catch (HeadlessException e)
      {
         // No graphical environment is available, so fall back to
         // command-line mode.

         System.err.println("Headless exception caught:\n  " + e);
         System.err.println("Starting command-line mode.");

         // The window-only options are dropped, and -open F becomes F, so the command line runs F
         // or reads standard input.
         Vector<String> cmdArgs = new Vector<String>(remainingArgs.length);
         for (int i = 0; i < remainingArgs.length; i++)
         {
            // The -width, -height and -fontsize flags also skip the number after them, since the
            // command line has no use for it.
            if (remainingArgs[i].matches("--?(width|height|fontsize)"))
               ++i;
            else if (remainingArgs[i].matches("--?open"))
               cmdArgs.addElement( remainingArgs[++i] );
            else if (!remainingArgs[i].matches("-1|-3|--prog"))
               cmdArgs.addElement( remainingArgs[i] );
         }

         // For example, ["-1", "-width", "400", "f"] becomes ["f"].
         Calrira.main( cmdArgs.toArray(new String[0]) );
      }
   }
}
