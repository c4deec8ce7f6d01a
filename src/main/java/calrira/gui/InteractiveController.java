package calrira.gui;

import calrira.errors.CalriraEvaluationException;
import calrira.parser.Calrira;
import calrira.parser.HistoryManager;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

/**
 * Controller class for the GUI interface for interactive use.
 * It runs calculations on a background thread, keeps the input history
 * and tracks the current input mode.
 */
public class InteractiveController implements Runnable
{
   /** In this mode, we're converting units.
    * The query field describes the starting units.
    * The result field describes the ending units
    */
   public static final int MODE_CONVERT   = 0;
   /** In this mode, we're entering individual lines of arbitrary text.
    * The query field describes the current input
    * The result field describes the previous input
    */
   public static final int MODE_ONELINE   = 1;
   /** In this mode, we're editing a Calrira program.
    * The query field describes the input (inside a +/- widget)
    * The result field describes the output
    */
   public static final int MODE_PROGRAM   = 2;
   /** In this mode, we're entering a series of lines of arbitrary text.
    * The query field describes the current input
    * The result field describes all of the previous input
    */
   public static final int MODE_MULTILINE = 3;

   /** The currently set mode (see MODE_* )
    */
   private int                mode;
   
   /** The command-line args which were left after parsing the GUI
    * arguments.
    */
   private String[] parsedArgs;

   /** The history manager object which manages the user's history 
    */
   private HistoryManager     history;
   /** The current calrira instance
    */
   private Calrira              interp;

   /** The GUI that displays input and output.
    */
   private InteractiveFields  gui;
   
   /** The listener to notify when the interpreter is ready.
    */

   private InterpreterReadyListener irListener;
   /** The thread object which is responsible for executing any calculations
    */
   private Thread             runner;
   /** A boolean describing whether or not the associated calculation thread
    * is currently running 
    */
   private boolean            running;
   /** The depth, in the History queue, of the currently displayed element
    */
   int          currentHist;
   /** The file currently being used for interactive input.  At the time
    * that this file is selected, its contents are used to initialize
    * the interactive session.
    */
   private File          useFile;
   /** The file to which the history was last saved
    */
   private File          historyFile;
   /** List of calculations to perform.  Note that no time-out has yet
    * been implemented for each element in the list.  If any element in
    * the list takes too long to complete, the entire list will do so.
    */
   private Vector<String> calcQueue;
   /** File to load as a program once the arguments have been parsed.
    */
   private String             fileToRun = null;
   /**
    * When true, the calculation thread prints the interpreter version before anything else.
    */
   private boolean            prime;

   public InteractiveController(int mode, InteractiveFields gui, boolean prime,
                                InterpreterReadyListener irListener)
   {
      this.mode = mode;
      this.gui = gui;
      this.irListener = irListener;
      interp = new Calrira();
      history = new HistoryManager();
      running = false;
      currentHist = 0;
      useFile = null;
      historyFile = null;
      calcQueue = new Vector<String>(1);
      this.prime = prime;

      // The thread is started last, after every field that run() reads has been set.
      initCalcThread();
   }

   public void initCalcThread()
   {
      runner = new Thread(this, "InteractiveController runner");
      // This is below Thread.NORM_PRIORITY (5), so long calculations yield to the interface
      // threads.
      runner.setPriority( 3 );
      // A daemon, so a panel that failed to build (a bad -width, -height or -fontsize value) does
      // not keep the VM alive.
      runner.setDaemon(true);
      runner.start(); // Start calculation thread
   }

   public int getMode()
   {
      return mode;
   }

   /**
    * Prints the version if primed, notifies the ready listener, then takes queued calculations one
    * at a time in FIFO order for as long as the thread lives. A restarted thread runs all of this
    * again.
    */
   public void run()
   {
      String   calc;

      if (prime)
      {
         // Might as well display the version first

         try
         {
             synchronized (interp)
             {
                gui.appendOutput( "Version: " + interp.parseString("CalriraVersion[]") );
             }
          }

         catch (CalriraEvaluationException e) { ; }

      }

      // The interp lock is held, so no queued calculation can use the interpreter until the
      // listener returns.
      synchronized (interp)
      {
         if (irListener != null)
            irListener.interpreterReady(interp);
      }


      while (true)
      {
         // Now, enter a loop waiting until there is another calculation to
         // be added into the screen.

         // Access to calcQueue must be synchronized so that, when we're checking
         // at the end of this loop, no calculations have been added in between
         // our checking and the statement to wait().

         calc = null;

         synchronized (calcQueue) 
         {
            // The wait is an if, not a while, but every wakeup goes back to the top of the loop
            // and rechecks the queue, so spurious or extra notifications are harmless.
            if (calcQueue.size() == 0)
            {
               try {
                  // Cleared while holding the queue lock, so addCalc cannot slip in between this
                  // check and the wait.
                  changeRunningStatus(false);
                  calcQueue.wait();
               } catch (InterruptedException e) { 
                  // An interrupt only prints a message. The loop keeps running.
                  interp.getEnvironment().outputln("Calculation interrupted in wait.");
               }
            }
            else {
               // We have some calculations to perform.  Pull one off the queue and
               // execute it before going back to the loop which checks for new
               // calculations.

               calc = calcQueue.elementAt(0);
               calcQueue.removeElementAt(0);
            }
         }

         if (calc != null) // Want to perform a calculation?
         {
            // ThreadDeath must stay caught before Throwable. Otherwise a thread stopped by
            // interrupt() would report an error and keep looping.
            try {
               changeRunningStatus(true);

               // The input is echoed outside the interp lock, before evaluation starts.
               gui.appendInput("\n\n" + calc + "\n");

               synchronized (interp)
               {
                  String result = interp.parseString(calc);

                  // Empty results produce no output.
                  if (result.length() > 0)
                     gui.appendOutput(result);
               }
            }
            catch (CalriraEvaluationException e) { 
               interp.getEnvironment().outputln(e.toString());
            }
            catch (ThreadDeath e) {
               // We expect to drop into here when we kill the thread 
               interp.getEnvironment().outputln("Calculation interrupted.");

               // Ends this thread. Any calculations still queued stay in calcQueue for a thread
               // started by initCalcThread.
               return;         
            }
            catch (Throwable e) {
               // Report any other error, including the cause of initializer failures.
               interp.getEnvironment().outputln("Got serious error: " + e);

               // Unwraps the cause so that a failed static initializer is reported, not just the
               // wrapper.
               if (e instanceof ExceptionInInitializerError) {
                  interp.getEnvironment().getOutputManager().
                     outputln("Initial exception was: " + 
                              ((ExceptionInInitializerError)e).getException() );
               }
            }
         }
      }
   }

   /**
    * Safe to call from any thread. A calculation added while another is running waits in the queue
    * until the loop returns to it.
    */
   public void addCalc(String calc)
   {
      synchronized (calcQueue)
      {
         calcQueue.addElement(calc);
         calcQueue.notifyAll();
      }
   }

   /**
    * Called from the calculation thread and also from the thread that calls interrupt(), so the
    * GUI sees both.
    */
   public void changeRunningStatus(boolean running) 
   {
      this.running = running;

      gui.setInteractiveRunning(running);
   }

   /**
    * Interrupts the calculation thread, and recreates it if requested.  This
    * should only be called if the thread is stuck in an calculation
    * or needs to be killed for some other reason.  It will *not*
    * interrupt the thread if it is not currently calculating.
    */
   public void interrupt( boolean restart )
   {
      // Does nothing when idle. Only the current calculation is abandoned; queued ones remain.
      if (running)
      {
        // If stop() fails, the thread keeps running, so the status and the thread are left as they are.
        try { runner.stop(); } catch (Throwable e) {
          interp.getEnvironment().outputln("Calculation could not be interrupted: " + e);
          return;
        }
        changeRunningStatus(false);
        if ( restart) 
          initCalcThread();
      }
   }

   public Calrira getInterpreter()
   {
      return interp;
   }

   /**
    * Sends a "use" statement through the normal queue, so it is also recorded in history. For
    * example, /tmp/a.calrira becomes "use file:/tmp/a.calrira". useFile is recorded once the statement
    * is queued, whether or not it later succeeds.
    */
   public void doUseFile(File useFile)
   {
      URL      url;
      String   path = useFile.getPath();

      try {
         url = new URL("file", "", path);
      } catch (MalformedURLException e) { 
         gui.appendOutput( e.toString() );
         return;
      }

      performCalculation("use " + url.toString(), null);
      this.useFile = useFile;
   }

   public File getUseFile()
   {
      return useFile;
   }

   public File getHistoryFile()
   {
      return historyFile;
   }

   /**
    * historyFile changes only when the save succeeds.
    */
   public void saveHistory(File historyFile)
   {
      try {
         history.save(historyFile);
         this.historyFile = historyFile;
      }

      catch (IOException e) {
         gui.appendOutput("\nError on writing " + historyFile.getPath() + ":\n" + e);
      }
   }

   /**
    * currentHist ranges from 0 to history.getSize(), where getSize() means past the newest entry,
    * with the fields empty. At 0, going back changes nothing. MODE_PROGRAM shows no history.
    */
   public void historyBack()
   {
      currentHist--;
      if (currentHist < 0) 
      {
         // Can't go back any further, so don't do anything.
         currentHist = 0; 
      }

      else {
         if (mode == MODE_CONVERT)
         {
            gui.setFromText( history.getFrom(currentHist) );
            gui.setToText( history.getToString(currentHist) );
         } 
         else if (mode == MODE_ONELINE || mode == MODE_MULTILINE)
         {
            // One-line modes put both parts into the single field, joined the same way a
            // calculation is sent, for example "3 feet -> m".
            String to = history.getTo( currentHist);

            if (to != null && to.length() > 0)
               gui.setFromText( history.getFrom(currentHist) + " -> " + to );
            else               
               gui.setFromText( history.getFrom(currentHist) );
         }
      }
   }

   public void historyForward()
   {
      // Clamped at getSize(), which clears the fields instead of showing an entry.
      currentHist++;

      if (currentHist >= history.getSize()) 
      {
         // Past the end of the history, so clear the fields.
         currentHist = history.getSize();

         gui.setFromText("");
         if (mode == MODE_CONVERT) 
            gui.setToText("");
      }

      else {        
         if (mode == MODE_CONVERT)
         {
            gui.setFromText( history.getFrom(currentHist) );
            gui.setToText( history.getToString(currentHist) );
         } else if (mode == MODE_ONELINE || mode == MODE_MULTILINE)
         {
            String to = history.getTo( currentHist);

            if (to != null && to.length() > 0)
               gui.setFromText( history.getFrom(currentHist) + " -> " + to );
            else               
               gui.setFromText( history.getFrom(currentHist) );
         }
      }
   }

   /** Parses the arguments for GUI-related settings, passes the
    * remaining arguments on to the interpreter.
    */
   public String[] parseArguments(String[] args)
   {
      String[] remainingArgs;
      // parsedArgs keeps the arguments after GUI options are removed but before the interpreter
      // consumes its own.
      parsedArgs = remainingArgs = parseGUIArguments(args);
      remainingArgs  = interp.parseArguments(remainingArgs);

      // The file is loaded only after all options are parsed, so program mode wins regardless of
      // where -open appears among -1, -3 or --prog.
      if (fileToRun != null)
      {
         // We've requested that a file be run for us.  This sets the mode
         // to MODE_PROGRAM and opens the file.

         requestModeChange(MODE_PROGRAM); 

         // The mode stays unchanged if the GUI threw ModeNotImplementedException.
         if (mode == MODE_PROGRAM) // Check to make sure we were allowed to change
            gui.doLoadFile(new File(fileToRun) );
      }

      return remainingArgs;
   }
   public synchronized String[] getArgs(){
      // Returns null until parseArguments has run.
      return parsedArgs;
   }
   /** Requests a mode change to the specified mode ({@link #MODE_CONVERT}, 
    * {@link #MODE_ONELINE}, {@link #MODE_MULTILINE}, {@link #MODE_PROGRAM}
    */
   public void requestModeChange(int newMode)
   {
       // The mode is assigned only after the GUI accepts the change. A refusal leaves the old mode
       // in place.
       if (mode != newMode)
       {
          try {
             gui.modeChangeRequested(mode, newMode);
             mode = newMode;
          } catch (ModeNotImplementedException e) {
             System.err.println("GUI mode not implemented.");
          }
       }
   }
   
   /** Run a Calrira program with the specified "from" and "to" given.
    */
   public void performCalculation(String fromText, String toText) 
   {
      // Only convert mode keeps a target unit.
      if (mode != MODE_CONVERT) 
         toText = null;

      // Log our inputs to history first.

      if (fromText.length() != 0L)
      {
         // History stores from and to separately, before they are joined into one calculation
         // string.
         history.append(fromText, toText);

         if (mode == MODE_CONVERT && toText != null && toText.length() != 0) 
            fromText  += (" -> " + toText); 

         addCalc( fromText );

         // Moves the history cursor past the newest entry, so historyBack shows this one first.
         currentHist = history.getSize();

         gui.setFromText("");

         if (mode == MODE_CONVERT) 
            gui.setToText("");
      }

      gui.setFocus();
   }

   /** Parses the arguments for any GUI-related settings, passes the others
    * along to the interpreter.
    */
   private String[] parseGUIArguments(String[] args)
   {
      int            i;
      int            len;
      Vector<String> remainingArgs;
      String[]       returnArgs;

      len = args.length;
      i = 0;

      // First copy all unconsumed arguments back into our array

      remainingArgs = new Vector<String>(args.length);

      while (i < len)
      {
         // The value comes from the next argument. A non-numeric value throws
         // NumberFormatException out of this method.
         if (args[i].equals("-width") || args[i].equals("--width")) {
            gui.setWidth(Integer.parseInt (args[++i]));
         } 
         else if (args[i].equals("-height") || args[i].equals("--height")) {
            gui.setHeight(Integer.parseInt (args[++i])); 
         }
         else if (args[i].equals("-fontsize") || args[i].equals("--fontsize")) {
            gui.setFontSize(Integer.parseInt (args[++i])); 
         }
         else if (args[i].equals("-open") || args[i].equals("--open")) {
            // Only recorded here. The file is loaded by parseArguments after every option has been
            // read.
            if (i + 1 < len)
               setFileToRun(args[++i]);
            else
               System.err.println("Missing file name after " + args[i]);
         }
         else if (args[i].equals("--prog")) {
            requestModeChange(MODE_PROGRAM);
         }
         else if (args[i].equals("-1")) {
            requestModeChange(MODE_ONELINE);
         }
         else if (args[i].equals("-3")) {
            requestModeChange(MODE_MULTILINE);
         }
         else remainingArgs.addElement( args[i] );

         i++;
      }

      returnArgs = new String[ remainingArgs.size() ];

      for (i=0; i<remainingArgs.size(); i++)
      {
         returnArgs[i] = remainingArgs.elementAt(i);
      }

      return returnArgs;
   }

   /** Sets the filename of the file that we will run once we have all of
    * the arguments parsed.
    */
   public void setFileToRun(String filename) 
   {
      fileToRun = filename;
   }

   /** Suspends the calculation thread if it is running.
    */
   public void suspend()
	{
		try {
			// Acts only while a calculation is running. Any failure is ignored.
			if (running && runner != null) runner.suspend();
		} catch (Throwable e) { }
	}

   public void resume()
   {
		try { 
			if (running && runner != null) runner.resume();
		} catch (Throwable e) { }
	}
}
