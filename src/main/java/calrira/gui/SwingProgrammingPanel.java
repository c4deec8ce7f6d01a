/*
 * Provides a Swing editor for Calrira programs: a text area with Run, Stop, Load and Save buttons,
 * and one file chooser shared by loading, saving and choosing a units file. Run starts a worker
 * thread whose body is run(). It builds a new Calrira interpreter, applies the command-line args,
 * the units file and the current file's directory as an include path, attaches the input and
 * output managers, then evaluates the editor text. The fields currFile, unitsFile, changed and
 * runner together drive the window title. setProgramRunning posts button, menu and title updates
 * to the event thread because the worker calls it. main builds a frame around the panel and can
 * load one file named on the command line.
 */
package calrira.gui;

import calrira.errors.CalriraEvaluationException;
import calrira.parser.Calrira;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Editor panel for Calrira programs. It is its own Runnable, so run() is the body of the worker
 * thread that executes the program. runner is non-null exactly while a run started here is active.
 */
public class SwingProgrammingPanel extends JPanel implements Runnable
{
   /**
    * Used only to build the default save name "untitled.calrira".
    */
   private static final String SUFFIX = ".calrira";

   private JPanel buttonPanel;
   private SwingFontSelectorDialog fontDialog;
   private JButton loadButton;
   private JTextArea programArea;
   private JButton runButton;
   private JButton saveButton;
   private JButton stopButton;

   private JFrame frame;
   private SwingMenuBar menuBar;
   private File currFile;
   private File unitsFile;
   private JFileChooser fileDialog;
   /**
    * True after any insert or removal since the last successful load or save; setTitle shows it as
    * "*".
    */
   private boolean changed;
   private Thread runner;
   /**
    * Passed unchanged to Calrira.parseArguments at the start of every run.
    */
   private String[] args;

   private SwingInputManager inputMgr;
   private ThreadedSwingOutputManager outputMgr;

   public SwingProgrammingPanel(JFrame frame, String[] args)
   {
      super();
      // frame must be assigned before initGUI, because initGUI calls setTitle, which writes to the
      // frame.
      this.frame = frame;
      menuBar = null;
      currFile = null;
      unitsFile = null;
      fileDialog = null;
      changed = false;
      runner = null;
      this.args = args;
      
      initGUI();

      inputMgr = new SwingInputManager(frame);
      // Created after initGUI, which never touches outputMgr; every later error report and run
      // goes through it.
      outputMgr = new ThreadedSwingOutputManager(frame, this);
   }
   
   private void initGUI() {
      // Create the GUI components.
      setLayout(new BorderLayout());
      programArea = new JTextArea("", 0, 0);
      JScrollPane scrollPane = new JScrollPane( programArea );
      programArea.setText("// Calrira programming mode\n" +
                          "// Enter program in this box.\n\n");
      programArea.setFont(new Font("Monospaced", Font.PLAIN, 12));
      programArea.selectAll();
      // With no file and no run yet, this sets the title to "Calrira Programming Mode".
      setTitle();
      programArea.setCaretColor(Color.yellow);
      programArea.setBackground(new Color(0, 0, 90));
      programArea.setForeground(Color.white);
      // The listener is added after the greeting text is set, so the initial text does not count
      // as an edit. Attribute-only changes are ignored.
      programArea.getDocument().addDocumentListener(new DocumentListener() {
         public void insertUpdate(DocumentEvent e) { markChanged(); }
         public void removeUpdate(DocumentEvent e) { markChanged(); }
         public void changedUpdate(DocumentEvent e) { }
      });
      
      this.add("Center", scrollPane);
      buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
      runButton = new JButton("Run");
      runButton.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent evt) { runProgram(); }});
      buttonPanel.add(runButton);
      stopButton = new JButton("Stop");
      // Stop starts disabled; setProgramRunning flips Run and Stop together.
      stopButton.setEnabled(false);
      stopButton.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent evt) { stopProgram(); }});
      buttonPanel.add(stopButton);
      loadButton = new JButton("Load");
      loadButton.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent evt) { loadProgram(); }});
      buttonPanel.add(loadButton);
      saveButton = new JButton("Save");
      saveButton.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent evt) { saveProgram(); }});
      buttonPanel.add(saveButton);
      this.add("South", buttonPanel);

      setFocus();
   }

   /**
    * Updates the title only on the first edit rather than on every keystroke.
    */
   private void markChanged()
   {
      if (!changed)
      {
         changed = true;
         setTitle();
      }
   }

   public void runProgram()
   {
      // Only one run at a time. A second click while runner is set does nothing, and the Run
      // button is disabled anyway.
      if (runner == null)
      {
         runner = new Thread(this);
         // The program thread runs one step below normal priority.
         runner.setPriority(Thread.NORM_PRIORITY - 1);
         runner.start();
      }
   }

   public void stopProgram()
   {
      if (runner != null)
      {
         // Stopping the thread outright isn't safe, but as long as we
         // don't try to touch anything else in the application, this
         // should be OK.
         runner.stop();
         // Clearing runner lets runProgram start a new thread. run()'s finally block resets state
         // only while runner is still its own thread.
         runner = null;
         outputMgr.outputln("\n-- Program stopped by user. --");
      }
      // Runs even when nothing was running, so the buttons and title always return to the idle
      // state.
      setProgramRunning(false);
   }

   public void loadProgram()
   {
      if (fileDialog == null)
      {
         // The chooser starts in the working directory and is shared with save and units
         // selection, so it remembers the last directory used.
         String curDir = System.getProperty("user.dir");
         fileDialog = new JFileChooser(curDir);
      }
      // Clears any file left selected by an earlier save or units choice.
      fileDialog.setSelectedFile(null);
      fileDialog.setDialogTitle("Load program");
      int result = fileDialog.showOpenDialog(programArea);
      // Focus returns to the editor whether the dialog was approved or cancelled.
      setFocus();
      if (result == JFileChooser.APPROVE_OPTION)
         doLoadFile(fileDialog.getSelectedFile());
   }

   /**
    * Reads the whole file into the editor. On any error it reports through the output window and
    * leaves the text, currFile and changed as they were.
    */
   public void doLoadFile(File file)
   {
      String filename = file.getPath();
      try
      {
         // A FileNotFoundException from here skips to the outer catch.
         FileReader reader = new FileReader(filename);
         StringBuffer fileText = new StringBuffer();
         char[] buf = new char[1024];
         try
         {
            int length = 0;
            // read may return fewer than 1024 chars, so only length chars are appended; -1 means
            // end of file.
            while ((length = reader.read(buf, 0, buf.length)) != -1)
               fileText.append(buf, 0, length);
            reader.close();
            programArea.setText(new String(fileText));
            currFile = file;
            // Must come after setText, because setText fires document events that make markChanged
            // set changed to true.
            changed = false;
            setFocus();
            scrollToTop();
            setTitle();
            // Returns early so the error handling below runs only on failure.
            return;
         }
         catch (IOException e)
         {
            outputMgr.outputln("Error on reading " + file.getPath() + ":\n" + e);
            try
            {
               reader.close();
            }
            catch (IOException err)    
            {
               outputMgr.outputln("Error on closing " + file.getPath() + ":\n" + err);
            }
         }
      }
      catch (FileNotFoundException e)
      {
         outputMgr.outputln("File '" + filename + "' not found:\n" + e);
      }
   }

   public void setMenuBar(SwingMenuBar mb)
   {
      menuBar = mb;
   }

   public void scrollToTop()
   {
      programArea.setCaretPosition(0);
   }

   /**
    * Builds the title from the running prefix, the file name or mode name, "*" when changed, and
    * the units file. Example: "Running - Calrira - a.calrira* (using u.txt)". Does nothing without a
    * frame.
    */
   public void setTitle()
   {
      String running = "";
      if (runner != null)
         running = "Running - ";
      
      if (currFile != null)
      {
         if (frame != null)
            frame.setTitle(running + "Calrira - " + currFile.getName() +
                             (changed?"*":"") +
                            ((unitsFile != null) ?
                             (" (using " + unitsFile.getName() + ")") : ""));
      }
      else
      {
         // Programming mode puts a space before "*" ("Calrira Programming Mode *"); file mode does
         // not ("a.calrira*").
         if (frame != null)
            frame.setTitle(running + "Calrira Programming Mode" +
                            (changed?" *":"") +
                            ((unitsFile != null) ?
                             (" (using " + unitsFile.getName() + ")") : ""));
      }
   }

   public void saveProgram()
   {
      // The chooser is created lazily. A first save without a current file suggests
      // "untitled.calrira" in the working directory.
      if (fileDialog == null)
      {
         // On the first save with a known file, the chooser is built from that file.
         File file = currFile;
         if (file == null)
         {
            fileDialog = new JFileChooser(System.getProperty("user.dir"));
            fileDialog.setSelectedFile(new File("untitled" + SUFFIX));
         }
         else
            fileDialog = new JFileChooser(file);
      }

      // Point the dialog at the current file every time.
      if (currFile != null)
      {
         // Needed because a chooser built earlier by load or units selection may point elsewhere.
         fileDialog.setCurrentDirectory(currFile.getParentFile());
         fileDialog.setSelectedFile(currFile);
      }
      fileDialog.setDialogTitle("Save program");
      int result = fileDialog.showSaveDialog(programArea);
      setFocus();
      if (result == JFileChooser.APPROVE_OPTION)
         doSaveFile(fileDialog.getSelectedFile());
   }

   /**
    * On an IOException the method returns before currFile and changed are updated, so the title
    * keeps its "*" and the old file name.
    */
   private void doSaveFile(File file)
   {
      String filename = file.getPath();
      FileWriter writer = null;
      try{
         writer = new FileWriter(filename);
         writer.write(programArea.getText());
         writer.close();
      }
      catch (IOException e)
      {
         outputMgr.outputln("Error on writing " + file.getPath() +
                   ":\n" + e);
         // The finally block still runs before this return and closes the writer if it was opened.
         return;
      }
      finally
      {
         if( writer != null )
         {
             try
             {
                // Also releases the writer when write threw before the close in the try block.
                writer.close();
             }
             catch (IOException err)    
             {
                outputMgr.outputln("Error on closing " + file.getPath() + ":\n" + err);
             }
         }
      }

      currFile = file;
      changed = false;
      setFocus();
      setTitle();
   }

   public void setFocus()
   {
      programArea.requestFocus();
   }

   public void setCaret()
   {
      // Moves the caret to the end of the text.
      programArea.setCaretPosition( programArea.getText().length() );
   }   
      
   public void selectUnitsFile()
   {
      if (fileDialog == null)
      {
         String curDir = System.getProperty("user.dir");
         fileDialog = new JFileChooser(curDir);
      }
      fileDialog.setDialogTitle("Select units file");
      // With no units file chosen, the dialog keeps whatever directory and selection it last had.
      if (unitsFile != null)
      {
         fileDialog.setCurrentDirectory(unitsFile.getParentFile());
         fileDialog.setSelectedFile(unitsFile);
      }
      int result = fileDialog.showOpenDialog(programArea);
      setFocus();
      if (result == JFileChooser.APPROVE_OPTION)
      {
         unitsFile = fileDialog.getSelectedFile();
      }
      // The title is refreshed even when the dialog was cancelled.
      setTitle();
   }

   public void useDefaultUnits()
   {
      // With unitsFile null, run() skips setUnitsFile.
      unitsFile = null;
      setTitle();
   }   

   /**
    * Runs on the worker thread started by runProgram. Each run uses a fresh Calrira instance.
    */
   public void run()
   {
      try
      {
         Calrira calrira = new Calrira();
         calrira.parseArguments(args);
         if (unitsFile != null)
            calrira.setUnitsFile(unitsFile.getPath());
         if (currFile != null)
         {
            try
            {
               // The canonical directory of the saved program is appended to the include manager's
               // path. Unsaved programs add nothing, and an IOException leaves the path as it is.
               File parent = currFile.getCanonicalFile().getParentFile();
               if (parent != null)
                  calrira.getEnvironment().getIncludeManager().appendPath(parent.getCanonicalPath());
               
            }
            catch (IOException ioe)
            {
               // Swallow and continue.
            }
         }
         calrira.getEnvironment().setInputManager(inputMgr);
         outputMgr.reset();
         calrira.getEnvironment().setOutputManager(outputMgr);
         // Graphics views are created with "ScalingTranslatingJComponentFrame" as the default
         // constructor name.
         calrira.getEnvironment().getGraphicsViewFactory().setDefaultConstructorName("ScalingTranslatingJComponentFrame");
         // Buttons switch to running only after setup. If setup throws, the finally block still
         // runs.
         setProgramRunning(true);

         try
         {
            // The editor text is read from this worker thread. Evaluation errors are printed to
            // the output window; other exceptions propagate after the finally block.
            calrira.parseString(programArea.getText());
         }
         catch (CalriraEvaluationException e)
         {
            outputMgr.outputln(e.toString());
         }
      }
      finally
      {
         // The identity check keeps a thread that was stopped or replaced from clearing the runner
         // of a newer run.
         if (runner == Thread.currentThread())
         {
            runner = null;
            setProgramRunning(false);
         }
      }
   }

   /**
    * Posted to the event thread because the worker calls this. setTitle reads runner when the task
    * runs, not when it is posted.
    */
   private void setProgramRunning(final boolean flag)
   {
      SwingUtilities.invokeLater(new Runnable() {
         public void run() {
            runButton.setEnabled(!flag);
            stopButton.setEnabled(flag);
            outputMgr.enableStopButton(flag);
            if (menuBar != null)
            {
               menuBar.setProgramRunning(flag);
            }
            setTitle();
         }
      });
   }

   public boolean isRunning()
   {
      return (runner != null);
   }

   public void selectFont()
   {
      // Built once, with the editor's font as its starting value.
      if (fontDialog == null)
         fontDialog = new SwingFontSelectorDialog(frame, getCurrentFont());

      fontDialog.showCentered();
      setFocus();
      
      // changeFont ignores null, so the fonts stay unchanged when the dialog returns no font.
      changeFont(fontDialog.getFont());
   }

   private void changeFont(Font newFont)
   {
      if (newFont != null)
      {
         programArea.setFont(newFont);
         // Keeps the output window's font in step with the editor's.
         outputMgr.setCurrentFont(newFont);
         validate();
      }
   }

   public void fontSizeChange(int delta)
   {
      Font oldFont = getCurrentFont();
      // Example: size 12 with delta -15 gives -3, which is clamped to 1.
      int newSize = oldFont.getSize() + delta;
      if (newSize < 1)
         newSize = 1;
      // Keeps the family name and style; only the size changes.
      Font newFont = new Font(oldFont.getName(), oldFont.getStyle(), newSize);
      changeFont(newFont);
   }

   public Font getCurrentFont()
   {
      return programArea.getFont();
   }

   public static void main(final String myArgs[])
   {
      // The frame and panel are built on the event thread.
      SwingUtilities.invokeLater(new Runnable() {
         public void run() {
            JFrame frame = new JFrame();
            frame.getContentPane().setLayout(new BorderLayout());
            GUIUtils.setLocationByPlatform(frame);
            frame.setSize(500, 400);
            final SwingProgrammingPanel p;
            p = new SwingProgrammingPanel(frame, myArgs);
            frame.getContentPane().add(p,"Center");
            frame.addWindowListener(new WindowAdapter() {
                  // Closing the window exits the JVM, even while a program is running.
                  public void windowClosing(WindowEvent e) {System.exit(0);}
                  public void windowOpened(WindowEvent e)
                  {
                     p.setFocus();
                  }
               }
            );

            // The icon is optional; a missing resource leaves the default icon.
            final URL url = p.getClass().getResource("/data/icon.gif");
            if (url != null)
            {
               Toolkit tk = frame.getToolkit();
               if (tk != null)
               {
                  Image image = tk.getImage(url);
                  if (image != null)
                     frame.setIconImage(image);
               }
            }
             
            frame.setTitle("Calrira");
            frame.show();
            // Exactly one argument is treated as a file to load. The same array is also passed to
            // parseArguments on every run.
            if (myArgs.length == 1)
               p.doLoadFile(new File(myArgs[0]));
         }
      });
   }

}
