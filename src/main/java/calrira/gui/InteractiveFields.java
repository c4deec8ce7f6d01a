package calrira.gui;

import java.io.File;

/**
 * A list of all the getters/setters necessary for the Calrira
 * GUI to communicate with all different types of GUI.

 * These methods describe behavior that we expect to be used
 * regardless of the GUI type in use.  This is meant to alter
 * the behavior of "components" and not "containers".

 * The InteractiveFields object communicates with the rest of
 * the system using messages.  We need to flag down exactly
 * what each message means and which arguments it expects.
 *
 * Code must be very careful when transmitting data and 
 * receiving events in different threads.

 */

public interface InteractiveFields
{
   /* The list of message IDs for field-based messages */ 
   public static final int MESSAGE_APPEND_INPUT           = 0;
   public static final int MESSAGE_APPEND_OUTPUT          = 1;
   public static final int MESSAGE_SET_INTERACTIVE_RUNNING= 2;
   public static final int MESSAGE_SET_FROM_TEXT          = 3;
   public static final int MESSAGE_SET_TO_TEXT            = 4;
   public static final int MESSAGE_SET_WIDTH              = 5;
   public static final int MESSAGE_SET_HEIGHT             = 6;
   public static final int MESSAGE_SET_FOCUS              = 7;   
   public static final int MESSAGE_DO_LOAD_FILE           = 8;
   public static final int MESSAGE_MODE_CHANGE_REQUESTED  = 9;
   
   /**
    * The controller calls these from its calculation thread (input, output, running status) and
    * from its caller's thread (fields, focus, mode), so implementations must accept calls from
    * both.
    */
   public void appendInput  (String message);
   public void appendOutput (String message);
   /**
    * Set true before each calculation, false just before the calculation thread waits, and false
    * when a calculation is interrupted.
    */
   public void setInteractiveRunning(boolean running);
   /**
    * Set to "" after each submitted calculation and when history moves past its newest entry.
    */
   public void setFromText         (String text); 
   /**
    * The controller calls this only in MODE_CONVERT.
    */
   public void setToText           (String text); 
   public void setWidth            (int width);
   public void setHeight           (int height);
   public void setFontSize         (int fontSize); 

   /**
    * Indicate, to the controller and implementer, that the 
    * application will request to change modes from (oldMode) to
    * (newMode).  The implementer must implement the UI to accommodate
    * this requested change.  If it cannot, it must throw an exception
    * to indicate so, in which case the controller will not actually
    * change its mode.
    */
   public void modeChangeRequested(int oldMode, int newMode) throws ModeNotImplementedException;

   /**
    * This sets the cursor focus back to the <code>from</code> field.
    */
   public void setFocus();

   /**
    * Loads the given file as a program.
    */
   public void doLoadFile(File file);

}
