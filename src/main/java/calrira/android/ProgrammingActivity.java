package calrira.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import calrira.errors.CalriraEvaluationException;
import calrira.expr.Environment;
import calrira.io.BrowserHelper;
import calrira.io.FileGrabber;
import calrira.io.InputItem;
import calrira.io.InputManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Programming mode: an editor for a Calrira program, with Run, Stop, Load and Save. Like
 * SwingProgrammingPanel it is its own Runnable: run() is the body of the worker thread, which
 * builds a fresh interpreter for each run. The output goes to an AndroidOutputManager shown in a
 * dialog whenever output arrives; input[] is asked in dialogs while the worker waits. Files are
 * picked with FileChooser; sizes and the clear-on-run choice come from ProgrammingPreferences.
 */
public class ProgrammingActivity extends android.app.Activity
                               implements Runnable, InputManager, VoiceListener,
                                          ActiveTextProvider, OutputManagerListener,
                                          FontChangedListener {

  private static final String SUFFIX = ".calrira";
  private static final String CALRIRA_ROOT = "calrira";

  /** Keys of the settings in ProgrammingPreferences (res/layout/programmingpreferences.xml). */
  private static final String PREF_PROGRAM_FONT_SIZE = "programFontSize";
  private static final String PREF_OUTPUT_FONT_SIZE = "outputFontSize";
  private static final String PREF_CLEAR_OUTPUT = "clearOutput";

  /** Keys of the instance state. */
  private static final String PROGRAM_KEY = "PROGRAM_TEXT";
  private static final String FILE_KEY = "PROGRAM_FILE";
  private static final String CHANGED_KEY = "PROGRAM_CHANGED";

  private static final int MENU_ID_RUN = Menu.FIRST;
  private static final int MENU_ID_STOP = Menu.FIRST + 1;
  private static final int MENU_ID_LOAD = Menu.FIRST + 2;
  private static final int MENU_ID_SAVE = Menu.FIRST + 3;
  private static final int MENU_ID_SAVE_AS = Menu.FIRST + 4;
  private static final int MENU_ID_OUTPUT = Menu.FIRST + 5;
  private static final int MENU_ID_PREFERENCES = Menu.FIRST + 6;
  private static final int MENU_ID_FONT = Menu.FIRST + 7;
  private static final int MENU_ID_CLOSE = Menu.FIRST + 8;

  private EditText programArea;
  private Button runButton;
  private Button stopButton;
  private Button loadButton;

  private File currFile = null;
  private boolean changed = false;

  /** Non-null exactly while a run started here is active. */
  private volatile Thread runner = null;

  /** The interpreter of the current run; input dialogs notify it when answered. */
  private volatile calrira.parser.Calrira interp = null;

  /** Program text handed from the UI thread to the worker. */
  private String programText;

  private int fontSize = 10;

  private AndroidOutputManager outputMgr;
  private Dialog outputDialog;
  private AndroidInputManager inputMgr;
  private AndroidServiceManager serviceManager;
  private ActivityResultManager resultManager;

  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    initGUI();

    outputMgr = new AndroidOutputManager(this, this);
    inputMgr = new AndroidInputManager(this);
    serviceManager = new AndroidServiceManager(this);
    resultManager = new ActivityResultManager();

    if (savedInstanceState != null && savedInstanceState.containsKey(PROGRAM_KEY)) {
      programArea.setText(savedInstanceState.getString(PROGRAM_KEY));
      String path = savedInstanceState.getString(FILE_KEY);
      currFile = (path == null) ? null : new File(path);
      changed = savedInstanceState.getBoolean(CHANGED_KEY);
    }
    setProgramRunning(false);
  }

  private void initGUI() {
    LinearLayout topLayout = new LinearLayout(this);
    topLayout.setOrientation(LinearLayout.VERTICAL);
    topLayout.setBackgroundColor(0xff000000);

    programArea = new EditText(this);
    programArea.setLayoutParams(
                  new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            1.0f));
    programArea.setGravity(Gravity.TOP | Gravity.LEFT);
    programArea.setTypeface(Typeface.MONOSPACE);
    programArea.setTextColor(0xffffffff);
    programArea.setBackgroundColor(0xff00005a);
    // A multi-line editor without suggestions or autocorrect, which would mangle unit names.
    programArea.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE
                             | EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    programArea.setHorizontallyScrolling(true);
    programArea.setText("// Calrira programming mode\n" +
                        "// Enter program in this box.\n\n");
    programArea.addTextChangedListener(new TextWatcher() {
      public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
      public void onTextChanged(CharSequence s, int start, int before, int count) { }
      public void afterTextChanged(Editable s) {
        if (!changed) {
          changed = true;
          setTitle();
        }
      }
    });

    HorizontalScrollView hScroll = new HorizontalScrollView(this);
    hScroll.setFillViewport(true);
    // No controller: the toolbar has no history buttons here.
    hScroll.addView(new CalriraButtons(this, this, null));

    LinearLayout buttonLayout = new LinearLayout(this);
    buttonLayout.setOrientation(LinearLayout.HORIZONTAL);

    runButton = addButton(buttonLayout, "Run", new View.OnClickListener() {
      public void onClick(View v) { runProgram(); }
    });
    stopButton = addButton(buttonLayout, "Stop", new View.OnClickListener() {
      public void onClick(View v) { stopProgram(); }
    });
    loadButton = addButton(buttonLayout, "Load", new View.OnClickListener() {
      public void onClick(View v) { loadProgram(); }
    });
    addButton(buttonLayout, "Save", new View.OnClickListener() {
      public void onClick(View v) { saveProgram(); }
    });
    addButton(buttonLayout, "Output", new View.OnClickListener() {
      public void onClick(View v) { showOutput(); }
    });

    topLayout.addView(programArea);
    topLayout.addView(hScroll);
    topLayout.addView(buttonLayout);
    setContentView(topLayout);

    // The text was set programmatically, so it does not count as a change.
    changed = false;
    programArea.selectAll();
    programArea.requestFocus();
  }

  private Button addButton(LinearLayout layout, String label, View.OnClickListener l) {
    Button b = new Button(this);
    b.setText(label);
    b.setOnClickListener(l);
    b.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
    layout.addView(b);
    return b;
  }

  /** The toolbar types into the program. */
  public EditText getActiveField() {
    return programArea;
  }

  /** Only one program thread at a time; Run while one is active does nothing. */
  public void runProgram() {
    if (runner == null) {
      programText = programArea.getText().toString();
      if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(PREF_CLEAR_OUTPUT, true))
        outputMgr.clear();
      runner = new Thread(this, "Calrira program");
      runner.setPriority(Thread.NORM_PRIORITY - 1);
      setProgramRunning(true);
      runner.start();
    }
  }

  /**
   * Stops the worker. Thread.stop() is refused on Android itself, where the thread is only
   * interrupted, which ends a sleep, or the run when it waits for input.
   */
  public void stopProgram() {
    Thread t = runner;
    if (t != null) {
      runner = null;
      try {
        t.stop();
      } catch (Throwable e) {
        t.interrupt();
      }
      outputMgr.outputln("\n-- Program stopped by user. --");
    }
    setProgramRunning(false);
  }

  public boolean isRunning() {
    return (runner != null);
  }

  /**
   * Worker thread body: a fresh interpreter with this activity's input, the output manager, the
   * Android functions and graphics in dialogs. The program's own directory and the "calrira"
   * directory of external storage are on the include path.
   */
  public void run() {
    try {
      calrira.parser.Calrira calrira = new calrira.parser.Calrira();
      interp = calrira;
      Environment env = calrira.getEnvironment();

      File extdir = android.os.Environment.getExternalStorageDirectory();
      if (extdir != null)
        env.getIncludeManager().appendPath(new File(extdir, CALRIRA_ROOT).toString());
      if (currFile != null) {
        try {
          File parent = currFile.getCanonicalFile().getParentFile();
          if (parent != null)
            env.getIncludeManager().appendPath(parent.getCanonicalPath());
        } catch (IOException ioe) {
          // Swallow and continue.
        }
      }

      env.setInputManager(this);
      env.setOutputManager(outputMgr);

      AndroidFunctionSource afs = new AndroidFunctionSource(this, serviceManager, resultManager, this);
      env.getFunctionManager().addFunctionSource(afs, false);
      BrowserHelper.setURLLauncher(afs);

      new AndroidViewFactory(this, env);
      env.getGraphicsViewFactory().setDefaultConstructorName(AndroidViewFactory.OPEN_IN_ALERT);

      try {
        // Like a script, only what the program prints is shown, not its final value.
        calrira.parseString(programText);
      } catch (CalriraEvaluationException e) {
        outputMgr.outputln(e.toString());
      }
    } catch (ThreadDeath td) {
      // Stopped by the user, which stopProgram has already reported.
    } finally {
      // A stopped run must not clear the runner of a later one.
      if (runner == Thread.currentThread()) {
        runner = null;
        setProgramRunning(false);
      }
    }
  }

  /** May be called from the worker; the widgets change on the UI thread. */
  private void setProgramRunning(final boolean flag) {
    runOnUiThread(new Runnable() {
      public void run() {
        runButton.setEnabled(!flag);
        stopButton.setEnabled(flag);
        loadButton.setEnabled(!flag);
        setTitle();
      }
    });
  }

  /**
   * "Running - " while a program runs, then the file name or the mode name, and "*" when the
   * program has unsaved changes.
   */
  private void setTitle() {
    String running = (runner != null) ? "Running - " : "";
    if (currFile != null)
      setTitle(running + "Calrira - " + currFile.getName() + (changed ? "*" : ""));
    else
      setTitle(running + "Calrira Programming Mode" + (changed ? " *" : ""));
  }

  /** Opens the FileChooser; the result comes back through onActivityResult(). */
  public void loadProgram() {
    startActivityForResult(new Intent(this, FileChooser.class), FileChooser.LOAD_FILE);
  }

  /** Saves to the current file, or asks for a file name if there is none yet. */
  public void saveProgram() {
    if (currFile != null)
      doSaveFile(currFile);
    else
      saveProgramAs(null);
  }

  /**
   * Asks for the file name, starting from f, or else the current file, or else "untitled.calrira"
   * in the "calrira" directory. "Choose..." picks an existing file with the FileChooser instead.
   */
  public void saveProgramAs(File f) {
    if (f == null)
      f = currFile;
    if (f == null)
      f = new File(new File(android.os.Environment.getExternalStorageDirectory(), CALRIRA_ROOT),
                   "untitled" + SUFFIX);

    final EditText nameField = new EditText(this);
    nameField.setSingleLine(true);
    nameField.setText(f.getPath());

    AlertDialog.Builder alert = new AlertDialog.Builder(this);
    alert.setTitle("Save program");
    alert.setView(nameField);
    alert.setPositiveButton("Save", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
        String name = nameField.getText().toString().trim();
        if (name.length() > 0)
          doSaveFile(new File(name));
      }
    });
    alert.setNeutralButton("Choose...", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
        startActivityForResult(new Intent(ProgrammingActivity.this, FileChooser.class),
                               FileChooser.SAVE_FILE);
      }
    });
    alert.setNegativeButton("Cancel", null);
    alert.show();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == FileChooser.LOAD_FILE || requestCode == FileChooser.SAVE_FILE) {
      String path = (data == null) ? null : data.getStringExtra(FileChooser.FILE_KEY);
      if (resultCode == RESULT_OK && path != null) {
        if (requestCode == FileChooser.LOAD_FILE)
          doLoadFile(new File(path));
        else
          saveProgramAs(new File(path));
      }
    } else {
      // Voice recognition and any other results.
      resultManager.handleResult(this, requestCode, resultCode, data);
    }
  }

  /**
   * Replaces the program with the whole file. On success the file becomes current and
   * unchanged; on failure the program stays and the error goes to the output.
   */
  public void doLoadFile(File file) {
    String filename = file.getPath();
    try {
      programArea.setText(FileGrabber.read(new FileReader(filename), null));
      programArea.setSelection(0);
      currFile = file;
      changed = false;
      setTitle();
    } catch (FileNotFoundException e) {
      outputMgr.outputln("File '" + filename + "' not found:\n" + e);
    } catch (IOException e) {
      outputMgr.outputln("Error on reading " + filename + ":\n" + e);
    }
  }

  /**
   * Overwrites the file with the program. The current file and the changed flag are only updated
   * after a successful write.
   */
  public void doSaveFile(File file) {
    String filename = file.getPath();
    FileWriter writer = null;
    try {
      File parent = file.getParentFile();
      if (parent != null && !parent.exists())
        parent.mkdirs();
      writer = new FileWriter(filename);
      writer.write(programArea.getText().toString());
      writer.close();
      writer = null;
    } catch (IOException e) {
      outputMgr.outputln("Error on writing " + filename + ":\n" + e);
      return;
    } finally {
      if (writer != null) {
        try {
          writer.close();
        } catch (IOException err) {
          outputMgr.outputln("Error on closing " + filename + ":\n" + err);
        }
      }
    }

    currFile = file;
    changed = false;
    setTitle();
  }

  /** Shows the output dialog, creating it on first use. */
  public void showOutput() {
    if (outputDialog == null) {
      outputDialog = new Dialog(this);
      outputDialog.setTitle("Calrira Output");
      outputDialog.setContentView(outputMgr);
    }
    if (!outputDialog.isShowing() && !isFinishing()) {
      outputDialog.show();
      WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
      lp.copyFrom(outputDialog.getWindow().getAttributes());
      lp.width = WindowManager.LayoutParams.MATCH_PARENT;
      lp.height = WindowManager.LayoutParams.MATCH_PARENT;
      outputDialog.getWindow().setAttributes(lp);
    }
  }

  public AndroidOutputManager getOutputManager() {
    return outputMgr;
  }

  /** Output arrived (on the UI thread): make sure it can be seen. */
  public void outputProduced() {
    showOutput();
  }

  public void outputManagerClosed() {
    if (outputDialog != null)
      outputDialog.dismiss();
  }

  /** Same blocking pattern as Calrira.input(): must be called off the UI thread. */
  public String input(String prompt, String defaultValue, final Environment env) {
    final String p = prompt;
    final String d = defaultValue;
    final StringHolder sh = new StringHolder();
    final calrira.parser.Calrira locker = interp;

    Runnable r = new Runnable() {
      public void run() {
        inputMgr.input(p, d, env, locker, sh);
      }
    };

    runAndWait(locker, r, "input");
    return sh.value;
  }

  public String[] input(String mainPrompt, InputItem[] fields, final Environment env) {
    final String p = mainPrompt;
    final InputItem[] f = fields;
    final MultiStringHolder msh = new MultiStringHolder();
    final calrira.parser.Calrira locker = interp;

    Runnable r = new Runnable() {
      public void run() {
        inputMgr.input(p, f, env, locker, msh);
      }
    };

    runAndWait(locker, r, "input");
    return msh.values;
  }

  public String listen(final String prompt, String defaultValue, final Environment env,
                       final int resultCount, final SpeechService ss) {
    final StringHolder sh = new StringHolder();
    final calrira.parser.Calrira locker = interp;

    Runnable r = new Runnable() {
      public void run() {
        VoiceRecognizer vr = resultManager.getVoiceRecognizer();
        vr.listen(ProgrammingActivity.this, prompt, "", env, locker, sh, resultCount, ss);
      }
    };

    runAndWait(locker, r, "voice input");
    return sh.value;
  }

  /** Runs r on the UI thread and waits until it notifies locker. */
  private void runAndWait(Object locker, Runnable r, String what) {
    synchronized (locker) {
      try {
        runOnUiThread(r);
        locker.wait();
      } catch (InterruptedException ie) {
        outputMgr.outputln("Interrupted when waiting for " + what + ":\n" + ie);
        // Only Stop interrupts the worker, where Thread.stop() is refused, so the run ends here.
        throw new ThreadDeath();
      }
    }
  }

  /** The program's font size; it is kept as the preference that ProgrammingPreferences shows. */
  public void fontSizeChanged(int newSize) {
    PreferenceManager.getDefaultSharedPreferences(this).edit()
      .putString(PREF_PROGRAM_FONT_SIZE, Integer.toString(newSize)).commit();
    applyFontSize(newSize);
  }

  private void applyFontSize(int newSize) {
    fontSize = newSize;
    programArea.setTextSize(TypedValue.COMPLEX_UNIT_SP, newSize);
  }

  /** Picks up the preferences, which may have been changed in ProgrammingPreferences. */
  public void onResume() {
    super.onResume();

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    applyFontSize(parseSize(prefs.getString(PREF_PROGRAM_FONT_SIZE, null), 10));
    outputMgr.fontSizeChanged(parseSize(prefs.getString(PREF_OUTPUT_FONT_SIZE, null), 8));
  }

  private static int parseSize(String s, int defaultSize) {
    try {
      return (s == null) ? defaultSize : Integer.parseInt(s.trim());
    } catch (NumberFormatException nfe) {
      return defaultSize;
    }
  }

  public void onSaveInstanceState(Bundle savedInstanceState) {
    savedInstanceState.putString(PROGRAM_KEY, programArea.getText().toString());
    if (currFile != null)
      savedInstanceState.putString(FILE_KEY, currFile.getPath());
    savedInstanceState.putBoolean(CHANGED_KEY, changed);

    super.onSaveInstanceState(savedInstanceState);
  }

  public void onDestroy() {
    stopProgram();
    if (outputDialog != null)
      outputDialog.dismiss();
    serviceManager.shutdown();
    outputMgr.shutdown();
    super.onDestroy();
  }

  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);

    menu.add(0, MENU_ID_RUN, 0, "Run");
    menu.add(0, MENU_ID_STOP, 0, "Stop");
    menu.add(0, MENU_ID_LOAD, 0, "Load...");
    menu.add(0, MENU_ID_SAVE, 0, "Save");
    menu.add(0, MENU_ID_SAVE_AS, 0, "Save as...");
    menu.add(0, MENU_ID_OUTPUT, 0, "Show output");
    menu.add(0, MENU_ID_PREFERENCES, 0, "Preferences...")
      .setIcon(android.R.drawable.ic_menu_preferences);
    menu.add(0, MENU_ID_FONT, 0, "Font size...").setIcon(android.R.drawable.ic_menu_zoom);
    menu.add(0, MENU_ID_CLOSE, 0, "Close Programming Mode")
      .setIcon(android.R.drawable.ic_menu_close_clear_cancel);
    return true;
  }

  public boolean onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    boolean running = isRunning();
    menu.findItem(MENU_ID_RUN).setEnabled(!running);
    menu.findItem(MENU_ID_STOP).setEnabled(running);
    menu.findItem(MENU_ID_LOAD).setEnabled(!running);
    return true;
  }

  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    case MENU_ID_RUN:
      runProgram();
      break;
    case MENU_ID_STOP:
      stopProgram();
      break;
    case MENU_ID_LOAD:
      loadProgram();
      break;
    case MENU_ID_SAVE:
      saveProgram();
      break;
    case MENU_ID_SAVE_AS:
      saveProgramAs(null);
      break;
    case MENU_ID_OUTPUT:
      showOutput();
      break;
    case MENU_ID_PREFERENCES:
      startActivity(new Intent(this, ProgrammingPreferences.class));
      break;
    case MENU_ID_FONT:
      FontSelectorView.showInAlert(fontSize, this, this);
      break;
    case MENU_ID_CLOSE:
      finish();
      break;
    default:
      return super.onOptionsItemSelected(item);
    }
    return true;
  }
}
