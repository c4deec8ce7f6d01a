/*
 * Hosts the interactive convert-mode calculator as an Android activity: onCreate builds a
 * controller, lays out an output pane, From and To entry fields with unit-name autocompletion, a
 * Go button and a button strip, then wires the interpreter environment to this activity for
 * output, input, function sources and graphics. Calls that change views arrive from the
 * interpreter side as Messages to a Handler, so each view change runs on the UI thread. The
 * blocking input and listen methods instead post a Runnable to the UI thread and wait on the
 * interpreter's monitor while a holder is filled. Font size is shared state, kept in preferences
 * across pauses and in the instance bundle across restarts.
 */
package calrira.android;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import calrira.expr.Environment;
import calrira.gui.InteractiveFields;
import calrira.gui.InterpreterReadyListener;
import calrira.gui.ModeNotImplementedException;
import calrira.io.BrowserHelper;
import calrira.io.InputManager;
import calrira.io.OutputManager;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

/**
 * Implements the callback interfaces that the controller, environment, input code and font
 * selector call back into, so this one instance is passed in each of those roles in onCreate and
 * initGUI.
 */
public class Calrira extends android.app.Activity
                               implements InteractiveFields, OutputManager,
                                             InputManager, ActiveTextProvider,
                                             View.OnFocusChangeListener, FontChangedListener,
                                             InterpreterReadyListener, VoiceListener  {



  private static final String CALRIRA_ROOT  = "calrira";



  /**
   * Created first in onCreate; the key, editor and Go listeners and the button strip all call into
   * it.
   */
  private calrira.gui.InteractiveController controller;

  /**
   * Black, monospace log of inputs and results; every append reaches it through the handler and is
   * followed by a scroll to the bottom.
   */
  private TextView output;

  /**
   * Both fields share one key listener, one editor-action listener and this activity as focus
   * listener.
   */
  private MultiAutoCompleteTextView fromField;
  private MultiAutoCompleteTextView toField;

  // Which editor field currently as the focus
  private MultiAutoCompleteTextView activeField;

  private TableRow fromRow;
  private TableRow toRow;
  /**
   * Holds two rows, with labels in shrinkable column 0 and entry fields in stretchable column 1.
   */
  private TableLayout inputTableLayout;


  /** Font size of current interactive session -- both input and output.
      Set with saved font sizes in onCreate(). */
  private int fontSize = 10;

  private MenuItem convertMenuItem;
  private MenuItem modeMenuItem;
  private MenuItem exitMenuItem;
  private MenuItem helpMenuItem;
  private MenuItem programmingMenuItem;
  private MenuItem docsMenuItem;
  private MenuItem androidDocsMenuItem;
  private MenuItem fontMenuItem;
  private MenuItem whatsNewMenuItem;
  private MenuItem donateMenuItem;

  /**
   * Group IDs place the menu items in sections: file actions, mode switch, and help.
   */
  private static final int MENU_GROUP_FILE = 0;
  private static final int MENU_GROUP_MODE = 1;
  private static final int MENU_GROUP_HELP = 2;

  /**
   * IDs are offsets from Menu.FIRST and must stay distinct, since onOptionsItemSelected dispatches
   * on the ID alone; e.g. EXIT is FIRST and PROGRAMMING is FIRST + 3.
   */
  private static final int MENU_ID_CONVERT = Menu.FIRST + 2;
  private static final int MENU_ID_MODE = Menu.FIRST + 1;
  private static final int MENU_ID_EXIT = Menu.FIRST;
  private static final int MENU_ID_PROGRAMMING = Menu.FIRST + 3;
  private static final int MENU_ID_HELP = Menu.FIRST + 4;
  private static final int MENU_ID_DOCS = Menu.FIRST + 5;
  private static final int MENU_ID_ANDROID_DOCS = Menu.FIRST + 6;
  private static final int MENU_ID_WHATS_NEW = Menu.FIRST + 7;
  private static final int MENU_ID_DONATE = Menu.FIRST + 8;
  private static final int MENU_ID_FONT = Menu.FIRST + 9;



  /**
   * Vertical scroller around the output text; scrollOutput drives it to the bottom after each
   * append.
   */
  private ScrollView sv;


  /**
   * Root view, kept so onConfigurationChanged can reattach the same tree.
   */
  private LinearLayout topLayout;

  /**
   * Called on the UI thread by the blocking input methods to gather values into a holder.
   */
  private AndroidInputManager inputMgr;
  /**
   * Receives every onActivityResult and supplies the voice recognizer used by listen; it is also
   * handed to the function source built in onCreate.
   */
  private ActivityResultManager resultManager;

  /** Name of key to serialize and retrieve the font size of
      the interactive session. */
  private static final String interactiveFontSizeKey = "INTERACTIVE_FONT_SIZE_KEY";


  /** On Create: This is where we do all the initialization work. */
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Before we do anything, create the default controller
    controller = new calrira.gui.InteractiveController(calrira.gui.InteractiveController.MODE_CONVERT, this, true, this);


    // Runs after the controller exists because the button strip is given the controller when it is
    // built.
    initGUI();

    // Retrieve the external storage directory and add its "calrira"
    // subdirectory to the include path.

    Environment env = controller.getInterpreter().getEnvironment();

    // When no directory is returned, the include path is left as it was.
    File extdir = android.os.Environment.getExternalStorageDirectory();
    if (extdir != null) {
      File calriraDir = new File(extdir, CALRIRA_ROOT);
      env.getIncludeManager().appendPath(calriraDir.toString());
    }


    // From here on, interpreter output and input requests come back to this activity.
    env.setOutputManager(this);
    env.setInputManager(this);

    // Must exist before AndroidFunctionSource, which receives it, and before any onActivityResult
    // call.
    resultManager = new ActivityResultManager();


    AndroidFunctionSource afs = new AndroidFunctionSource(
                                      this,
                                      new AndroidServiceManager(this),
                                      resultManager,
                                      this);

    env.getFunctionManager().addFunctionSource(afs, false);

    // The same function source also opens URLs for the browser helper.
    BrowserHelper.setURLLauncher(afs);

    new AndroidViewFactory(this, env);
    // Graphics views created without an explicit constructor use the name given here.
    env.getGraphicsViewFactory().setDefaultConstructorName("AndroidGraphicsViewInAlertDialog");


    // Parse command line arguments.  There aren't any.
    controller.parseArguments(new String[0]);

    // Typing starts in the From field.
    setFocus();

  }



  /** The message sent to the handler to append INPUTED statements */
  private static final int MESSAGE_INPUT = 0;

  /** The message sent to the handler to append OUTPUTED statements */
  private static final int MESSAGE_APPEND_OUTPUT = 1;

  /** The message sent to the handler to append OUTPUTED statements */
  public static final int MESSAGE_OUTPUT = 100;


  /** This is the message we send to the handler when the font size has changed */
  public static final int MESSAGE_FONT_SIZE_CHANGED = 101;

  /** This is the message we send to the handler when the interpreter becomes ready. */
  public static final int MESSAGE_INTERPRETER_READY = 102;

  /**
   * Created while the activity is constructed, so it handles messages on the UI thread. Each
   * public setter packs its argument into m.obj (or arg1 for font size) and this switch unpacks it
   * with the matching cast. A code with no case prints an "Unhandled message" line into the output
   * instead of failing.
   */
  private final Handler handler = new Handler() {
    public void handleMessage(Message m) {
      switch (m.what) {
      case MESSAGE_INPUT:
        doAppendInput((String) m.obj);
        break;
      case MESSAGE_APPEND_OUTPUT:
        doAppendOutput((String) m.obj);
        break;
      case MESSAGE_OUTPUT:
        doOutput((String) m.obj);
        break;
      case MESSAGE_SET_FROM_TEXT:
        doSetFromText((String) m.obj);
        break;
      case MESSAGE_SET_TO_TEXT:
        doSetToText((String) m.obj);
        break;
      case MESSAGE_FONT_SIZE_CHANGED:
        doFontSizeChanged(m.arg1);
        break;
      case MESSAGE_INTERPRETER_READY:
        doInterpreterReady((calrira.parser.Calrira) m.obj);
        break;
      default:
        doAppendOutput("Unhandled message " + m.what);
        break;
      }
    }
  };



  /**
   * Builds the whole view tree in code: a vertical root holding the weighted output scroller, a
   * row with the From/To table and Go button, and a horizontally scrolling button strip. The saved
   * font size is read before styling so all three text views start at the same size.
   */
  private void initGUI() {

    topLayout = new LinearLayout(this);
    topLayout.setOrientation(LinearLayout.VERTICAL);
    topLayout.setLayoutParams(
                  new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.FILL_PARENT,
                            LinearLayout.LayoutParams.FILL_PARENT));



    sv = new ScrollView(this);
    sv.setBackgroundColor(0xff000000);
    // Weight 1.0 lets the scroller take all height left over by the fixed-height rows below it.
    sv.setLayoutParams(
                  new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.FILL_PARENT,
                            LinearLayout.LayoutParams.FILL_PARENT,
                            1.0f));

    output = new TextView(this);
    output.setLayoutParams(
                  new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.FILL_PARENT,
                            LinearLayout.LayoutParams.FILL_PARENT));
    output.setPadding(3, 3, 3, 3);
    output.setBackgroundColor(0xff000000);
    output.setTextColor(0xffffffff);

    // Get the font size, or set the default
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    // Defaults to 10 when no size was saved.
    fontSize = prefs.getInt(interactiveFontSizeKey, 10);

    output.setTypeface(Typeface.MONOSPACE);
    output.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);

    output.setText(
"Calrira\n" +
"Copyright 2000-2021\n" +
"Pat Doe, pat.doe@mail.example\n" +
"Documentation available from menu.\n" +
"Use up/down arrows to repeat or modify calculations.\n"
                   );



    AndroidUtils.makeTextSelectable(output);


    sv.addView(output);


    fromField = new MultiAutoCompleteTextView(this);
    fromField.setPadding(3, 3, 3, 3);
    fromField.setTextColor(0xffffffff);
    fromField.setBackgroundColor(0xff444444);

    // Get the current input type for the TextView, add the NO_SUGGESTIONS
    // flag and remove the AUTO_CORRECT flag.

    int flags = fromField.getInputType() | EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
    flags &= ~EditorInfo.TYPE_TEXT_FLAG_AUTO_CORRECT;
    fromField.setInputType(flags);


    // Add the NO_EXTRACT_UI flag to the current IME options so the soft
    // keyboard doesn't show a separate extracted text view.

    int imeflags = fromField.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI;
    fromField.setImeOptions(imeflags);

    // A Tokenizer is needed so that autocompletion works on each name in the
    // field rather than on the whole text.

    fromField.setTokenizer(VariableTokenizer.INSTANCE);

    // Starts as the active field; onFocusChange replaces it when the To field gains focus.
    activeField = fromField;

    fromField.setTypeface(Typeface.MONOSPACE);
    fromField.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);

    // Long expressions scroll sideways rather than wrapping, keeping each field one line tall.
    fromField.setHorizontallyScrolling(true);

    toField = new MultiAutoCompleteTextView(this);
    toField.setPadding(3, 3, 3, 3);
    toField.setTextColor(0xffffffff);
    toField.setBackgroundColor(0xff444444);

    // Get the current input type for this TextView and set it back with the
    // NO_SUGGESTIONS flag added and the AUTO_CORRECT flag removed.
    flags = toField.getInputType() | EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
    flags &= ~EditorInfo.TYPE_TEXT_FLAG_AUTO_CORRECT;
    toField.setInputType(flags);


    // Now get the current IME options for this TextView and set them back with the NO_EXTRACT_UI
    // flag included.
    imeflags = toField.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI;
    toField.setImeOptions(imeflags);


    toField.setTokenizer(VariableTokenizer.INSTANCE);

    toField.setTypeface(Typeface.MONOSPACE);
    toField.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);

    toField.setHorizontallyScrolling(true);


    // On key down, D-pad up and down step through history and D-pad center calculates, each
    // returning true to consume the event. Key-up events and all other keys return false, so
    // normal editing still happens.
    final View.OnKeyListener keyListener = new View.OnKeyListener() {
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_DPAD_UP)) {
          controller.historyBack();
          return true;
        } else if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_DPAD_DOWN)) {
          controller.historyForward();
          return true;
        } else if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {
          controller.performCalculation(getFromText(), getToText());
          return true;
        }

        return false;
      }
    };

    fromField.setOnKeyListener(keyListener);
    toField.setOnKeyListener(keyListener);



    TextView.OnEditorActionListener actionListener = new TextView.OnEditorActionListener() {

      // A null event means a soft-keyboard action, where only Done or Next calculate. A non-null
      // event with IME_NULL is the hardware Enter key, and only its down press counts, so the
      // matching up press does not calculate a second time.
      public boolean onEditorAction(TextView v, int actionID, KeyEvent event) {
        boolean actionPerformed = false;
        if (event == null) {
          if ((actionID == EditorInfo.IME_ACTION_DONE) || (actionID == EditorInfo.IME_ACTION_NEXT)) {
            actionPerformed = true;
          }
        } else {
          if (actionID == EditorInfo.IME_NULL) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
              actionPerformed = true;
            }
          }
        }

        if (actionPerformed) {
          controller.performCalculation(getFromText(), getToText());
          return true;
        } else {
          return false;
        }

      }

    };

    // The important part here is listening to the Enter key.
    fromField.setOnEditorActionListener(actionListener);
    toField.setOnEditorActionListener(actionListener);




    // Both fields report focus changes to onFocusChange, which tracks activeField.
    fromField.setOnFocusChangeListener(this);
    toField.setOnFocusChangeListener(this);


    fromLabel = new TextView(this);
    fromLabel.setText("From: ");
    fromLabel.setTextColor(0xffffffff);

    toLabel = new TextView(this);
    toLabel.setText("To: ");
    toLabel.setTextColor(0xffffffff);


    inputTableLayout = new TableLayout(this);
    TableLayout.LayoutParams lp = new TableLayout.LayoutParams(
                                          TableLayout.LayoutParams.FILL_PARENT,
                                          TableLayout.LayoutParams.WRAP_CONTENT);

    // Small top and left margin for each row; the same params object is shared by both rows.
    lp.setMargins(2, 2, 0, 0);
    inputTableLayout.setBackgroundColor(0xff000000);

    fromRow = new TableRow(this);
    fromRow.setLayoutParams(lp);

    fromRow.addView(fromLabel);
    fromRow.addView(fromField);

    toRow = new TableRow(this);
    toRow.setLayoutParams(lp);

    toRow.addView(toLabel);
    toRow.addView(toField);

    inputTableLayout.addView(fromRow);
    inputTableLayout.addView(toRow);
    // Labels may shrink while the fields take the spare width.
    inputTableLayout.setColumnShrinkable(0, true);

    inputTableLayout.setColumnStretchable(1, true);

    LinearLayout goButtonLayout = new LinearLayout(this);
    goButtonLayout.setBackgroundColor(0xff000000);
    goButtonLayout.setOrientation(LinearLayout.HORIZONTAL);

    Button goButton = new Button(this);
    goButton.setText("Go");

    goButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        controller.performCalculation(getFromText(), getToText());
      }
    });


    // Weight 1.0 gives the table all row width not used by the Go button, which wraps its text.
    inputTableLayout.setLayoutParams(
                  new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.FILL_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            1.0f));
    goButton.setLayoutParams(
                  new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.FILL_PARENT));

    goButtonLayout.addView(inputTableLayout);
    goButtonLayout.addView(goButton);


    topLayout.addView(sv);
    topLayout.addView(goButtonLayout);

    HorizontalScrollView hScroll = new HorizontalScrollView(this);
    hScroll.setBackgroundColor(0xff000000);
    hScroll.setLayoutParams(
                  new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.FILL_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));
    // The strip scrolls sideways when it is wider than the screen.
    hScroll.addView(new CalriraButtons(this, this, controller));
    // Stretches the strip to the screen width when it is narrower.
    hScroll.setFillViewport(true);

    topLayout.addView(hScroll);
    setContentView(topLayout);

    inputMgr = new AndroidInputManager(this);
  }


  private static final String[] EmptyList = new String[0];


  /**
   * Called from the interpreter side; doAppendInput appends the text on the UI thread, in order
   * with other queued messages.
   */
  public void appendInput(String str) {
    Message m = Message.obtain(handler, MESSAGE_INPUT);
    m.obj = str;
    handler.sendMessage(m);
  }

  private void doAppendInput(String str) {
    output.append(str);
    scrollOutput();
  }





  public void appendOutput(String str) {
    Message m = Message.obtain(handler, MESSAGE_APPEND_OUTPUT);
    m.obj = str;
    handler.sendMessage(m);
  }

  private void doAppendOutput(String str) {
    output.append(str);
    scrollOutput();
  }


  /**
   * Same path as appendOutput but with its own message code; both end in an append and a scroll.
   */
  public void output(String str) {
    Message m = Message.obtain(handler, MESSAGE_OUTPUT);
    m.obj = str;
    handler.sendMessage(m);
  }


  /**
   * E.g. outputln("x") queues "x\n".
   */
  public void outputln(String str) {
    output(str + "\n");
  }



  private void doOutput(String str) {
    output.append(str);

    scrollOutput();
  }



  public OutputStream getRawOutputStream() {
    // This allows streaming binary output, which we don't do yet in Android
    return null;
  }



  /**
   * Posted so the scroll runs after the new text is laid out; scrolling to the TextView's full
   * height lands on the bottom, because ScrollView clamps positions past its end.
   */
  private void scrollOutput() {
    sv.post(new Runnable() {
      public void run() {
        // Scroll to the bottom of the output.
        sv.smoothScrollTo(0, output.getHeight());
      }

    });
  }



  public void setInteractiveRunning(boolean runStatus) {
    // Nothing to do here.
  }

  /**
   * Always the From field, whichever field has focus; getActiveField returns the focused one.
   */
  public MultiAutoCompleteTextView getActiveFromField() {
    return fromField;
  }

  /**
   * Queued like output so the text change happens on the UI thread.
   */
  public void setFromText(String text) {

    Message m = Message.obtain(handler, MESSAGE_SET_FROM_TEXT);
    m.obj = text;
    handler.sendMessage(m);
  }

  /**
   * Codes must differ from every other case in the handler switch; 3 and 4 sit beside 0 and 1 and
   * below the public codes that start at 100.
   */
  private static final int MESSAGE_SET_FROM_TEXT = 3;
  private static final int MESSAGE_SET_TO_TEXT = 4;

  /**
   * Moves the cursor to the end so typing continues after the set text; e.g. for "3 ft" the cursor
   * lands at offset 4.
   */
  public void doSetFromText(String text) {
    getActiveFromField().setText(text);

    Editable e = getActiveFromField().getText();
    Selection.setSelection(e, e.length());

  }

  public void setToText(String text) {
    Message m = Message.obtain(handler, MESSAGE_SET_TO_TEXT);
    m.obj = text;
    handler.sendMessage(m);
  }


  public void doSetToText(String text) {
    toField.setText(text);
    Editable e = toField.getText();
    Selection.setSelection(e, e.length());
  }


  /**
   * Reads the view directly, so call it on the UI thread, as the key, editor and Go listeners do.
   */
  public String getFromText() {
    return getActiveFromField().getText().toString();
  }

  public String getToText() {
    return toField.getText().toString();
  }


  public void setWidth(int i) {
    // We have no need to set this.
  }

  public void setHeight(int i) {
    // We have no need to set this.
  }


  /**
   * Takes the same queued path as the font selector, so the change is applied on the UI thread.
   */
  public void setFontSize(int size) {
    fontSizeChanged(size);
  }


  public void setFocus() {
    fromField.requestFocus();
  }


  public void doLoadFile(File f) {
  }


  public void modeChangeRequested(int prevMode, int newMode)
    throws ModeNotImplementedException {
  }



  /**
   * Builds the menu: exit and font size in the file group, programming mode, and a Docs submenu
   * with three pages. Returning true lets the menu show.
   */
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);

    exitMenuItem = menu.add(MENU_GROUP_FILE, MENU_ID_EXIT, 0, "Exit Calrira");
    exitMenuItem.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
    fontMenuItem = menu.add(MENU_GROUP_FILE, MENU_ID_FONT, 0, "Font size...");
    fontMenuItem.setIcon(android.R.drawable.ic_menu_zoom);

    programmingMenuItem = menu.add(MENU_GROUP_MODE, MENU_ID_PROGRAMMING, 0, "Programming Mode");

    SubMenu helpMenu = menu.addSubMenu(MENU_GROUP_HELP, MENU_ID_HELP, 0, "Docs...");
    helpMenu.setIcon(android.R.drawable.ic_menu_help);
    docsMenuItem = helpMenu.add(0, MENU_ID_DOCS, 0, "Calrira Documentation");
    androidDocsMenuItem = helpMenu.add(0, MENU_ID_ANDROID_DOCS, 0, "Calrira on Android");
    whatsNewMenuItem = helpMenu.add(0, MENU_ID_WHATS_NEW, 0, "What's New in Calrira");

    return true;
  }


  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    super.onOptionsItemSelected(item);

    // Handled IDs return true; any other ID, such as the Docs submenu itself, returns false so the
    // framework treats the item as unhandled.
    switch (item.getItemId()) {
    case MENU_ID_EXIT:
        finish();
      break;
    case MENU_ID_CONVERT:
      controller.requestModeChange(calrira.gui.InteractiveController.MODE_CONVERT);
      break;
    case MENU_ID_PROGRAMMING:
      startProgrammingMode();
      break;
    case MENU_ID_DOCS:
        launchDocs();
      break;
    case MENU_ID_ANDROID_DOCS:
        launchAndroidDocs();
      break;
    case MENU_ID_WHATS_NEW:
        launchWhatsNew();
      break;
    case MENU_ID_DONATE:
        launchDonate();
      break;
    case MENU_ID_FONT:
      selectFont();
      break;
    default:
      return false;
    }

    return true;
  }



  private void startProgrammingMode() {
    Intent intent = new Intent(this, ProgrammingActivity.class);

    // We are explicitly NOT calling "for result"
    startActivity(intent);
  }


  /**
   * Saves the font size synchronously with commit before suspending the controller, so initGUI
   * restores the chosen size on the next launch.
   */
  public void onPause() {
    super.onPause();

    // Save the font size
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);

    SharedPreferences.Editor editor = prefs.edit();
    editor.putInt(interactiveFontSizeKey, fontSize);
    editor.commit();

    controller.suspend();
  }


  public void onStop() {
    super.onStop();

    controller.suspend();
  }


  public void onResume() {
    super.onResume();

    controller.resume();
    setFocus();
  }

  public void onDestroy() {
    super.onDestroy();
    controller.interrupt(false);
  }


  /**
   * The field that last gained focus, starting as fromField.
   */
  public MultiAutoCompleteTextView getActiveField() {
    return activeField;
  }



  /**
   * Only focus gains update activeField; losing focus leaves it pointing at the last focused
   * field.
   */
  public void onFocusChange(View v, boolean hasFocus) {
    if (hasFocus) {
      if (v instanceof MultiAutoCompleteTextView) {
        activeField = (MultiAutoCompleteTextView) v;
      }
    }
  }


  /**
   * Opens the page in whichever app handles VIEW for the URI.
   */
  private void launchDocs() {
    Intent myIntent = new Intent(Intent.ACTION_VIEW,
        Uri.parse("https://docs.example/"));
    startActivity(myIntent);
  }


  private void launchAndroidDocs() {
    Intent myIntent = new Intent(Intent.ACTION_VIEW,
        Uri.parse("https://docs.example/android.html"));
    startActivity(myIntent);
  }


  private void launchDonate() {
    Intent myIntent = new Intent(Intent.ACTION_VIEW,
        Uri.parse("https://docs.example/donate.html"));
        
    startActivity(myIntent);
  }

  private void launchWhatsNew() {
    Intent myIntent = new Intent(Intent.ACTION_VIEW,
        Uri.parse("https://docs.example/whatsnew.html"));
    startActivity(myIntent);
  }



  /**
   * Blocks the calling thread until the UI gathers a value. The dialog is started with
   * runOnUiThread, then this thread waits on the interpreter object; wait needs that object's
   * monitor, hence the synchronized block. The holder's value is returned once the interpreter is
   * notified. After an interrupt, a message is printed and whatever the holder has at that point
   * is returned.
   */
  @Override
  public String input(String prompt, String defaultValue, final Environment env) {

    final String p = prompt;
    final String d = defaultValue;
    final StringHolder sh = new StringHolder();

    Runnable r = new Runnable() {
      public void run() {
        inputMgr.input(p, d, env, controller.getInterpreter(), sh);
      }
    };

    synchronized(controller.getInterpreter()) {

      try {
        calrira.android.Calrira.this.runOnUiThread(r);
        controller.getInterpreter().wait();

      } catch (InterruptedException ie) {
        outputln("Interrupted when waiting for input:\n" + ie);
      }

      return sh.value;
    }


  }




  /**
   * Same blocking pattern as input, with the voice recognizer from resultManager filling the
   * holder; resultCount and ss are passed through unchanged.
   */
  @Override
  public String listen(String p, String defaultValue, final Environment env, int resultCount, final SpeechService ss) {

    final StringHolder sh = new StringHolder();
    final Calrira calriraActivity = this;

    Runnable r = new Runnable() {
      public void run() {
        VoiceRecognizer vr = resultManager.getVoiceRecognizer();
        vr.listen(calriraActivity, p, "", env, controller.getInterpreter(), sh, resultCount, ss);
      }
    };

    synchronized(controller.getInterpreter()) {

      try {
        calrira.android.Calrira.this.runOnUiThread(r);
        controller.getInterpreter().wait();

      } catch (InterruptedException ie) {
        outputln("Interrupted when waiting for voice input:\n" + ie);
      }

      return sh.value;
    }

  }



  /**
   * Multi-field variant: the answers come back in msh.values, using the same wait on the
   * interpreter's monitor.
   */
  @Override
  public String[] input(String mainPrompt, calrira.io.InputItem[] fields, final Environment env) {

    final String p = mainPrompt;
    final calrira.io.InputItem[] f = fields;
    final MultiStringHolder msh = new MultiStringHolder();

    Runnable r = new Runnable() {
      public void run() {
        inputMgr.input(p, f, env, controller.getInterpreter(), msh);
      }
    };

    synchronized(controller.getInterpreter()) {

      try {
        calrira.android.Calrira.this.runOnUiThread(r);
        controller.getInterpreter().wait();

      } catch (InterruptedException ie) {
        outputln("Interrupted when waiting for input:\n" + ie);
      }

      return msh.values;
    }


  }





  /**
   * Hands every activity result, with its request and result codes, to resultManager.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    resultManager.handleResult(this, requestCode, resultCode, data);
  }



  /**
   * Font selector callback; the new size travels in arg1 rather than obj.
   */
  public void fontSizeChanged(int newSize) {
    Message m = Message.obtain(handler, MESSAGE_FONT_SIZE_CHANGED);
    m.arg1 = newSize;
    handler.sendMessage(m);
  }


  /**
   * Queues the interpreter so its unit names are loaded into the autocomplete lists on the UI
   * thread.
   */
  public void interpreterReady(calrira.parser.Calrira interpreter) {
    Message m = Message.obtain(handler, MESSAGE_INTERPRETER_READY);
    m.obj = interpreter;
    handler.sendMessage(m);
  }


  /**
   * Applies a size only when it differs: e.g. going from 10 to 14 resizes the output and both
   * fields to 14 sp and records 14, while a repeated 14 does nothing. Invalidate redraws the
   * fields, and the scroll keeps the bottom of the resized output in view.
   */
  private void doFontSizeChanged(int newSize) {
    if (fontSize != newSize) {
      output.setTextSize(TypedValue.COMPLEX_UNIT_SP, newSize);
      fromField.setTextSize(TypedValue.COMPLEX_UNIT_SP, newSize);
      fromField.invalidate();

      toField.setTextSize(TypedValue.COMPLEX_UNIT_SP, newSize);
      toField.invalidate();

      fontSize = newSize;

      scrollOutput();
    }
  }


  /**
   * Shows the size picker, starting from the current size.
   */
  public void selectFont() {
    FontSelectorView.showInAlert(fontSize, this, this);
  }


  /**
   * Reapplies a saved size through the queued path; a size equal to the one read from preferences
   * in initGUI changes nothing.
   */
  public void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    if ((savedInstanceState != null) && (savedInstanceState.containsKey(interactiveFontSizeKey))) {
      fontSizeChanged(savedInstanceState.getInt(interactiveFontSizeKey));
    }
  }


  /**
   * Uses the same key as the preference, so onRestoreInstanceState finds it.
   */
  public void onSaveInstanceState(Bundle savedInstanceState) {
    // Save UI state changes to the savedInstanceState.
    // This bundle will be passed to onCreate if the process is
    // killed and restarted.
    savedInstanceState.putInt(interactiveFontSizeKey, fontSize);

    super.onSaveInstanceState(savedInstanceState);
  }

  private TextView fromLabel;
  private TextView toLabel;


  /**
   * Reusing topLayout keeps the output text and field contents; the scroll and focus calls restore
   * the view position after the new layout.
   */
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    // Re-attach the layout for the new configuration.
    setContentView(topLayout);

    scrollOutput();

    setFocus();

  }

  /**
   * Copies every unit name into a list and sorts it so suggestions appear alphabetically. Each
   * field gets its own adapter over the same list, so filtering in one field does not change the
   * other's suggestions.
   */
  private void doInterpreterReady(calrira.parser.Calrira interpreter) {

    Enumeration<String> unitNames = interpreter.getEnvironment().getUnitManager().getNames();

    ArrayList<String> names = new ArrayList<String>();
    while (unitNames.hasMoreElements()) {
      names.add(unitNames.nextElement());
    }

    Collections.sort(names);

    ArrayAdapter<String> fromAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, names);
    fromField.setAdapter(fromAdapter);

    ArrayAdapter<String> toAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, names);
    toField.setAdapter(toAdapter);

  }


}
