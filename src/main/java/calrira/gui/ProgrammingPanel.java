/*
 * An AWT panel for editing Calrira source in a text area, with Run, Stop, Load and Save buttons,
 * that runs the program text on a background thread. Loading and saving share one FileDialog and
 * update currFile and the changed flag. setTitle combines those two with runner and unitsFile into
 * the frame title. runProgram starts a thread whose run method builds a Calrira interpreter, gives
 * it the panel's input and output managers and parses the whole text. The runner field marks a run
 * in progress and is cleared either by stopProgram or when run ends.
 */
package calrira.gui;

import calrira.errors.CalriraEvaluationException;
import calrira.parser.Calrira;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.TextEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * This class provides a panel for running Calrira in a GUI and
 * programming Calrira through a text-based GUI.
 *
 * @see calrira.gui.SimpleMenuBar
 */

public class ProgrammingPanel extends java.awt.Panel implements Runnable {

   /**
    * Extension of the file name the save dialog proposes when there is no current file.
    */
   private final static String SUFFIX=".calrira";

   private boolean useSystemColors;
   private Panel buttonPanel;
   private Button loadButton;
   private Button saveButton;
   private Button runButton;
   private Button stopButton;
   private java.awt.TextArea programArea;
   /**
    * Passed to each run's interpreter through parseArguments, so every run sees the same
    * command-line options.
    */
   private String[] args;

   private Frame frame;
   private FontSelectorDialog fontDialog = null;
   private SimpleMenuBar menuBar = null;
   /**
    * File last loaded or saved, null until then; it drives the title, the save dialog's defaults
    * and a directory appended to the include path on each run.
    */
   private File currFile = null;
   /**
    * Null means no units file is passed to the interpreter, as after useDefaultUnits.
    */
   private File unitsFile = null;
   /**
    * Created lazily and shared by load, save and units selection, so a directory or file set by
    * one carries over to the next.
    */
   private FileDialog fileDialog = null;
   /**
    * Set by the first edit after a load or save and shown as an asterisk in the title; doLoadFile
    * and doSaveFile reset it.
    */
   private boolean changed = false;

   /**
    * Non-null only while a program thread is active; runProgram, stopProgram, run and isRunning
    * all test it.
    */
   private Thread runner = null;

   private AWTInputManager inputMgr;
   private ThreadedAWTOutputManager outputMgr;

   /**
    * A constructor which creates a programming panel.
    *
    * @param frame the frame which the panel is drawn over.
    * @param args the command-line arguments
    */
   public ProgrammingPanel(Frame frame, String[] args) {
      // With systemColors false, the text area gets the dark blue background and white text.
      this(frame, false, args);
   }

   public ProgrammingPanel(Frame frame, boolean systemColors, String[] args) {
      this.useSystemColors = systemColors;
      this.args = args;
      this.frame = frame;

      // frame must already be assigned because initGUI ends by calling setTitle, which writes the
      // frame's title.
      initGUI();

      inputMgr = new AWTInputManager(frame);
      outputMgr = new ThreadedAWTOutputManager(frame, this);
   }

   private void initGUI() {

      setLayout(new java.awt.BorderLayout());

      String content = "// Calrira programming mode\n" +
        "// Enter program in this box.\n\n";

      programArea = new java.awt.TextArea(content, 40, 80, TextArea.SCROLLBARS_BOTH);
      programArea.setFont(new java.awt.Font("Monospaced", java.awt.Font.PLAIN, 12));
      // The starter text is selected so the first keystrokes replace it.
      programArea.selectAll();
      programArea.addTextListener( new java.awt.event.TextListener() {
            public void textValueChanged(TextEvent te) {
               // Only the first edit after a load or save rebuilds the title; later edits find
               // changed already true.
               if (!changed) {
                  changed = true;
                  setTitle();
               }
            } 
         }
      );

      setTitle();

      if (!useSystemColors) {
         programArea.setBackground(new Color(0, 0, 128));
         programArea.setForeground(Color.white);
      }
      add(programArea, BorderLayout.CENTER);

      buttonPanel = new Panel(new java.awt.FlowLayout(java.awt.FlowLayout.CENTER,
            0, 0));
      runButton = new Button("Run");
      runButton.addActionListener(new java.awt.event.ActionListener(){
         public void actionPerformed(ActionEvent event) {
            runProgram();
         }
      });
      buttonPanel.add(runButton);


      stopButton = new Button("Stop");
      // Stop starts disabled; setProgramRunning always keeps it the opposite of Run.
      stopButton.setEnabled(false);
      stopButton.addActionListener(new java.awt.event.ActionListener(){
         public void actionPerformed(ActionEvent event) {
            stopProgram();
         }
      });
      buttonPanel.add(stopButton);


      loadButton = new Button("Load");
      loadButton.addActionListener(new java.awt.event.ActionListener(){
         public void actionPerformed(ActionEvent event) {
            loadProgram();
         }
      });
      buttonPanel.add(loadButton);

      saveButton = new Button("Save");
      saveButton.addActionListener(new java.awt.event.ActionListener(){
         public void actionPerformed(ActionEvent event) {
            saveProgram();
         }
      });
      buttonPanel.add(saveButton);
      add(buttonPanel, BorderLayout.SOUTH);

      setFocus();
   }

   public void runProgram() {
      // A second Run while a thread is active does nothing.
      if (runner == null) {
         runner = new Thread(this);
         // One step below Thread.NORM_PRIORITY, for example 4 when normal is 5.
         runner.setPriority(Thread.NORM_PRIORITY - 1);
         runner.start();
      }
   }

   public void stopProgram() {
      if (runner != null) {
         runner.stop();
         // Clearing runner here makes the stopped thread's finally block see that it is no longer
         // the runner, so it skips its own reset and the setProgramRunning call below does it
         // instead.
         runner = null;
         outputMgr.outputln("\n-- Program stopped by user. --");
      }
      setProgramRunning(false);
   }

   public void loadProgram() {
      if (fileDialog == null) {
         fileDialog = new java.awt.FileDialog(frame);
      }
      fileDialog.setMode(FileDialog.LOAD);
      // With a current file the dialog keeps whatever directory it last showed.
      if (currFile==null) {
         fileDialog.setDirectory(System.getProperty("user.dir"));
      }
      fileDialog.show();

      // Null means the user cancelled, and nothing is loaded.
      String filename = fileDialog.getFile();

      setFocus();

      if (filename != null) {
         doLoadFile(new File(fileDialog.getDirectory(), filename));
      }
   }


   /**
    * Load a given file into the programming window.  This may be called to
    * start a program.
    * @param file A File object containing the file being loaded.
    */
   public void doLoadFile(File file) {
      // Reads the whole file before touching the text area, so on a missing or unreadable file
      // only a message is printed and the text, currFile and title stay as they were.
      String path = file.getPath(); 

      FileReader r;

      try {
         r = new FileReader(path);
      } catch (FileNotFoundException e) {
         outputMgr.outputln("File '" + path + "' not found:\n" + e);
         return;
      }

      StringBuffer buf = new StringBuffer();
      char[] chars = new char[1024];

      try {
         while (true) {
            // Reads up to 1024 chars per call until -1; a 2500-char file arrives as 1024, 1024 and
            // 452.
            int len = r.read(chars, 0, chars.length);
            if (len == -1)
               break;
            buf.append(chars, 0, len);
         }

         // We're done with the reader -- close it.
         // We have to have this in a try/finally block to make sure that
         // we close it even in the case of an exception.
         r.close();
      }
      catch (IOException e) {
         outputMgr.outputln("Error on reading " + file.getPath() + ":\n" + e);
         return;
      }
      finally {
         if (r != null) {
            try {
               r.close();
            }
            catch (IOException ee) {
               outputMgr.outputln("Error on closing " + file.getPath() + 
                  ":\n" + ee);
            }
         }
      } 
        
      programArea.setText(new String(buf));
      currFile = file;
      // Reset after setText so the freshly loaded text counts as unchanged.
      changed = false;
      setFocus();
      scrollToTop();
      setTitle();
   }

   public void scrollToTop() {
      programArea.setCaretPosition(0);
   }

   public void setMenuBar(SimpleMenuBar bar) {
      menuBar = bar;
   }

   public void setTitle() {
      // Example title: "Running - Calrira - a.calrira* (using u.txt)". With no file the asterisk is
      // preceded by a space: "Calrira Programming Mode *".
      String name = "";
      // The "Running - " prefix appears while runner is set.
      if (runner != null)
         name = "Running - ";

      if (currFile != null) {
         frame.setTitle(name + "Calrira - " + currFile.getName() +
           (changed ? "*" : "") +
           (unitsFile != null ? (" (using " + unitsFile.getName() + ")") : ""));
      } else {
         frame.setTitle(name + "Calrira Programming Mode" +
           (changed ? " *" : "") +
           (unitsFile != null ? (" (using " + unitsFile.getName() + ")") : ""));
      }
   }

   public void saveProgram() {
      if (fileDialog == null) {
         fileDialog = new java.awt.FileDialog(frame);
      }

      // Proposes the current file's own name and folder, so saving again overwrites it unless the
      // user picks another.
      if (currFile != null) {
         fileDialog.setFile(currFile.getName());
         fileDialog.setDirectory(currFile.getParent());
      } else {
         fileDialog.setDirectory(System.getProperty("user.dir"));
         // With no current file, the default is "untitled.calrira" in the working directory.
         fileDialog.setFile("untitled" + SUFFIX);
      }
      fileDialog.setMode(FileDialog.SAVE);
      fileDialog.show();

      String filename = fileDialog.getFile();

      setFocus();

      if (filename != null) {
         doSaveFile(new File(fileDialog.getDirectory(), filename));
      }
   }

   /**
    * Writes the entire text area; on a write error currFile and changed keep their old values.
    */
   private void doSaveFile(File f) {
      String path = f.getPath();

      FileWriter w = null;

      try {
         w = new FileWriter(path);
         w.write(programArea.getText());
         w.close();
      } catch (IOException e) {
         outputMgr.outputln("Error on writing " + f.getPath() + ":\n" + e);
         return;
      } finally {
         if (w != null) {
            try {
               w.close();
            } catch (IOException e) {
               outputMgr.outputln("Error on closing " + f.getPath() +
                  ":\n" + e);
            }
         }         
      }

      // A save under a new name makes that file current, so later runs append its directory to the
      // include path.
      currFile = f;
      changed = false;
      setFocus();
      setTitle();
   }

   public void setFocus() {
      programArea.requestFocus();
   }

   public void scrollToEnd() {
      // Places the caret after the last character; for 120 characters of text the position is 120.
      programArea.setCaretPosition(programArea.getText().length());
   }

   public void selectUnitsFile() {
      if (fileDialog == null) {
         fileDialog = new java.awt.FileDialog(frame);
      }

      fileDialog.setMode(FileDialog.LOAD);
      if (unitsFile == null) {
         fileDialog.setDirectory(System.getProperty("user.dir"));
      } else {
         // Reopening the dialog points at the previously chosen units file.
         fileDialog.setDirectory(unitsFile.getParent());
         fileDialog.setFile(unitsFile.getName());
      }
      fileDialog.show();

      String filename = fileDialog.getFile();
      // Cancelling keeps the previous units file.
      if (filename != null) {
         unitsFile=new File(fileDialog.getDirectory(), filename);
         setTitle();
         setFocus();
      }
   }

   public void useDefaultUnits() {
      unitsFile = null;
      setTitle();
   }
   
   /**
    * Runs on the runner thread: it creates a Calrira object, applies arguments, units file,
    * include directory and the panel's I/O managers, and only then marks the program running and
    * parses the text.
    */
   public void run() {

      try {
         Calrira f = new Calrira();
         f.parseArguments(args);

         if (unitsFile != null) {
            f.setUnitsFile(unitsFile.getPath());
         }

         if (currFile != null) {
            // getAbsoluteFile first, so a relative name such as "a.calrira" still yields the
            // working directory instead of a null parent.
            f.getEnvironment().getIncludeManager().appendPath(currFile.getAbsoluteFile().getParent());
         }

         f.getEnvironment().setInputManager(inputMgr);
         f.getEnvironment().setOutputManager(outputMgr);

         f.getEnvironment().getGraphicsViewFactory().
           setDefaultConstructorName("ScalingTranslatingCanvasFrame");

         // Disables Run, enables Stop and adds "Running - " to the title only after setup has
         // finished.
         setProgramRunning(true);

         try {
            f.parseString(programArea.getText());
         } catch (CalriraEvaluationException e) {
            // Only evaluation errors are reported in the output; any other exception leaves the
            // thread once the finally block has run.
            outputMgr.outputln(e.toString());
         }
      }
      finally {
         // If stopProgram already cleared runner, or another thread became the runner, this thread
         // leaves the shared state alone.
         if (runner == Thread.currentThread()) {
            runner = null;
            setProgramRunning(false);
         }
      }
   }

   private void setProgramRunning(boolean running) {
      runButton.setEnabled(!running);
      stopButton.setEnabled(running);
      // The output manager's own stop control and the menu bar follow the same running flag.
      outputMgr.enableStopButton(running);
      if (menuBar != null) {
         menuBar.setProgramRunning(running);
      }

      setTitle();
   }

   public boolean isRunning() {
      return (runner != null);
   }


   public void selectFont() {
      // Created once with the font current at that time; later calls reuse the same dialog.
      if (fontDialog == null) {
         fontDialog = new FontSelectorDialog(frame, getCurrentFont());
      }
      fontDialog.showCentered();
      Font f = fontDialog.getFont();
      changeFont(f);
   }


   private void changeFont(Font f) {
      // A null font leaves the program area and the output font unchanged.
      if (f != null) {
         programArea.setFont(f);
         outputMgr.setCurrentFont(f);
         validate();
      }
   }

   public void fontSizeChange(int plusOrMinus) {
      Font currentFont = getCurrentFont();
      // Size 12 with -1 gives 11; size 1 with -5 gives -4, which is raised to 1.
      int newSize = currentFont.getSize() + plusOrMinus;
      if (newSize < 1)
         newSize = 1;
      
      // Keeps the font's name and style and changes only the size.
      changeFont(new Font(currentFont.getName(), currentFont.getStyle(), newSize));
   }


   public Font getCurrentFont() {
      return programArea.getFont();
   }


   public static void main(String[] args) {

      Frame f = new Frame();
      GUIUtils.setLocationByPlatform(f);
      f.setLayout(new java.awt.BorderLayout());
      f.setSize(500, 400);
      final ProgrammingPanel p = new ProgrammingPanel(f, args);
      f.add(p, BorderLayout.CENTER);
      f.addWindowListener(new WindowAdapter() {
         public void windowClosing(WindowEvent evt) {
            System.exit(0);
         }

         public void windowOpened(WindowEvent evt) {
            p.setFocus();
         }
      }

      );


      // Looked up on the classpath; if absent the frame keeps its default icon.
      java.net.URL pict = p.getClass().getResource("/data/icon.gif");

      if (pict != null) {
         Toolkit toolkit = f.getToolkit();
         if (toolkit != null) {
            Image pictImg = toolkit.getImage(pict);
            if (pictImg != null) {
               f.setIconImage(pictImg);
            }
         }
      }

      f.show();

      // Exactly one argument is loaded as a program file; that argument also reaches the
      // interpreter through args on each run.
      if (args.length == 1) {
         p.doLoadFile(new File(args[0]));
      }
   }
}
