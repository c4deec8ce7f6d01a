/*
 * Builds the AWT menu bar for the Calrira window and sends each item's action to the
 * InteractivePanel passed in, to its ProgrammingPanel or to its controller. The constructor stores
 * the frame, the panel and the accelerator flag before init builds the menus, because the
 * listeners and the shortcut checks read those fields. After construction the owner keeps the
 * enabled states current: it calls changeMode on each mode switch, setProgramRunning when a
 * program starts or ends, and setInteractiveRunning around a calculation. changeMode and
 * setProgramRunning share the programRunning flag, so Run and Stop reflect both the mode and the
 * run state.
 */
package calrira.gui;

import calrira.expr.CalriraSecurityException;
import calrira.io.BrowserHelper;

import java.awt.Frame;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.lang.reflect.Field;

/**
 * Menu bar for the Calrira GUI window. Every item acts on the InteractivePanel given at
 * construction. changeMode and setProgramRunning keep the enabled states in step with the current
 * mode and run state.
 */
public class SimpleMenuBar extends MenuBar {
  private Menu calriraMenu;
  private MenuItem loadMenuItem;
  private MenuItem saveMenuItem;
  private MenuItem saveHistoryMenuItem;
  private MenuItem runMenuItem;
  private MenuItem stopMenuItem;
  private MenuItem useMenuItem;
  private MenuItem versionMenu;
  private MenuItem whatsNewMenu;
  private MenuItem documentationMenu;
  private MenuItem donateMenu;
  private Menu helpMenu;
  private MenuItem interruptMenuItem;
  
  private Menu modeMenu;
  private MenuItem oneLine;
  private MenuItem convert;
  private MenuItem program;
  private MenuItem multiLine;

  private Menu dataMenu;
  private MenuItem defaultData;
  private MenuItem alternateData;

  private Menu viewMenu;
  private MenuItem fontMenu;
  private MenuItem clearMenu;

  /**
   * Owner frame for the exit confirmation dialog.
   */
  private Frame parentFrame;
  /**
   * Last value passed to setProgramRunning; changeMode reads it so a mode switch does not lose the
   * run state.
   */
  private boolean programRunning;
  private InteractivePanel interactivePanel;

  /**
   * Null until the first Exit click, then kept and reused for later clicks.
   */
  private ConfirmDialog exitDialog;

  /**
   * When false, no menu or item gets a MenuShortcut.
   */
  private boolean addAccelerators;

  /**
   * Builds the menus in the order Calrira, Mode, Data, View, Help. The order of the this.add calls
   * is the left-to-right order on the bar. Runs from the constructor, so every field read here
   * must already be set.
   */
  private void init() {
    // Creating the Calrira Menu
    calriraMenu = new Menu("Calrira");
    
    loadMenuItem = new MenuItem("Load");
    if (addAccelerators)
      loadMenuItem.setShortcut(new MenuShortcut(KeyEvent.VK_L));
    
    loadMenuItem.addActionListener(
      new ActionListener() {
        public void actionPerformed(ActionEvent ev) {
          // When getProgrammingPanel returns null the click has no effect; every programming-panel
          // item in this class uses the same check.
          ProgrammingPanel p=interactivePanel.getProgrammingPanel();
          if (p != null) {
            p.loadProgram();
          }
        }
      }
    );
    calriraMenu.add(loadMenuItem);

    saveMenuItem = new MenuItem("Save");
    if (addAccelerators)
      saveMenuItem.setShortcut(new MenuShortcut(KeyEvent.VK_S));
    
    saveMenuItem.addActionListener(
      new ActionListener() {
        public void actionPerformed(ActionEvent ev) {
          ProgrammingPanel p=interactivePanel.getProgrammingPanel();
          if (p != null) {
            p.saveProgram();
          }
        }
      }
    );
    calriraMenu.add(saveMenuItem);

    saveHistoryMenuItem = new MenuItem("Save History");
    if (addAccelerators)
      saveHistoryMenuItem.setShortcut(new MenuShortcut(KeyEvent.VK_S));
    
    saveHistoryMenuItem.addActionListener(
      new ActionListener() {
        public void actionPerformed(ActionEvent ev) {
          interactivePanel.saveHistory();
        }
      }
    );
    calriraMenu.add(saveHistoryMenuItem);

    runMenuItem = new MenuItem("Run");
    if (addAccelerators)
      runMenuItem.setShortcut(new MenuShortcut(KeyEvent.VK_R));
    
    runMenuItem.addActionListener(
      new ActionListener() {
        public void actionPerformed(ActionEvent ev) {
          ProgrammingPanel p=interactivePanel.getProgrammingPanel();
          if (p != null)
            p.runProgram();
        }
      }
    );
    calriraMenu.add(runMenuItem);

    stopMenuItem = new MenuItem("Stop");
    if (addAccelerators)
      stopMenuItem.setShortcut(new MenuShortcut(KeyEvent.VK_C));
    
    stopMenuItem.addActionListener(
      new ActionListener() {
        public void actionPerformed(ActionEvent ev) {
          ProgrammingPanel p=interactivePanel.getProgrammingPanel();
          if (p != null)
            p.stopProgram();
        }
      }
    );
    calriraMenu.add(stopMenuItem);

    useMenuItem = new MenuItem("Use File...");
    if (addAccelerators)
      useMenuItem.setShortcut(new MenuShortcut(KeyEvent.VK_U));
    
    useMenuItem.addActionListener(
      new ActionListener() {
        public void actionPerformed(ActionEvent ev) {
          interactivePanel.useFile();
        }
      }
    );
    calriraMenu.add(useMenuItem);
    
    interruptMenuItem = new MenuItem("Interrupt calculation");
    if (addAccelerators)
      interruptMenuItem.setShortcut(new MenuShortcut(KeyEvent.VK_I));
    
    // Starts disabled and only setInteractiveRunning changes it, so the item is clickable only
    // while a calculation is reported running.
    interruptMenuItem.setEnabled(false);
    interruptMenuItem.addActionListener(
      new ActionListener() {
        public void actionPerformed(ActionEvent ev) {
          interactivePanel.getController().interrupt(true);
        }
      }
    );
    calriraMenu.add(interruptMenuItem);

    MenuItem exitMenuItem = new MenuItem("Exit");
    if (addAccelerators)
      exitMenuItem.setShortcut(new MenuShortcut(KeyEvent.VK_Q));
    
    exitMenuItem.addActionListener(
      new ActionListener() {
        public void actionPerformed(ActionEvent ev) {
          // The dialog is built lazily on the first Exit, so a menu bar that is never asked to
          // exit creates no dialog.
          if (exitDialog == null)
            exitDialog=new ConfirmDialog(parentFrame);
          if (exitDialog.display("Do you really want to exit Calrira?",
                                 "Calrira exit confirmation") == ConfirmDialog.YES) {
            // Only a YES answer ends the JVM with status 0; any other answer leaves the program
            // running.
            System.exit(0);
          } 
        }
      }
    );
    calriraMenu.add(exitMenuItem);
    this.add(calriraMenu);

    // Creating the Mode Menu
    // Mode numbers: 0 = convert, 1 = one-line, 2 = programming, 3 = multi-line

    modeMenu = new Menu("Mode");
    if (addAccelerators)
      modeMenu.setShortcut(new MenuShortcut(KeyEvent.VK_U));

    oneLine = new MenuItem("One-Line");
    if (addAccelerators)
      oneLine.setShortcut(new MenuShortcut(KeyEvent.VK_1));
    
    oneLine.addActionListener(
      new ActionListener() {
        public void actionPerformed(ActionEvent ev) {
          // Mode items only ask the controller for a change; their enabled states update only when
          // changeMode is called.
          interactivePanel.getController().requestModeChange(InteractiveController.MODE_ONELINE);
        }
      }
    );
    modeMenu.add(oneLine);

    convert = new MenuItem("Convert");
    if (addAccelerators)
      convert.setShortcut(new MenuShortcut(KeyEvent.VK_2));
    
    convert.addActionListener(
      new ActionListener() {
        public void actionPerformed(ActionEvent ev) {
          interactivePanel.getController().requestModeChange(InteractiveController.MODE_CONVERT);
        }
      }
    );
    modeMenu.add(convert);

    multiLine = new MenuItem("Multi-Line");
    if (addAccelerators)
      multiLine.setShortcut(new MenuShortcut(KeyEvent.VK_3));

    multiLine.addActionListener(
      new ActionListener() {
        public void actionPerformed(ActionEvent ev) {
          interactivePanel.getController().requestModeChange(InteractiveController.MODE_MULTILINE);
        }
      }
    );
    modeMenu.add(multiLine);
    
    program = new MenuItem("Programming");
    if (addAccelerators)
      program.setShortcut(new MenuShortcut(KeyEvent.VK_P));
    
    program.addActionListener(
      new ActionListener() {
        public void actionPerformed(ActionEvent ev) {
          interactivePanel.getController().requestModeChange(InteractiveController.MODE_PROGRAM);
        }
      }
    );
    modeMenu.add(program);
    
    this.add(modeMenu);

    // Creating the Data Menu
    dataMenu = new Menu("Data");

    defaultData = new MenuItem("Use default units file");
    defaultData.addActionListener(
      new ActionListener() {
        public void actionPerformed(ActionEvent ev) {
          ProgrammingPanel p=interactivePanel.getProgrammingPanel();
          if (p != null)
            p.useDefaultUnits();
        }
      }
    );
    dataMenu.add(defaultData);

    alternateData = new MenuItem("Select alternate units file...");
    alternateData.addActionListener(
      new ActionListener() {
        public void actionPerformed(ActionEvent ev) {
          ProgrammingPanel p=interactivePanel.getProgrammingPanel();
          if (p != null)
            p.selectUnitsFile();
        }
      }
    );
    dataMenu.add(alternateData);
    this.add(dataMenu);

    // Creating the View Menu
    viewMenu = new Menu("View");

    fontMenu = new MenuItem("Font...");
    if (addAccelerators)
      fontMenu.setShortcut(new MenuShortcut(KeyEvent.VK_F));
    
    fontMenu.addActionListener(
      new ActionListener() {
        public void actionPerformed(ActionEvent ev) {
          // In programming mode the font belongs to the programming panel; in every other
          // mode it belongs to the interactive panel.
          if (interactivePanel.getMode() == InteractiveController.MODE_PROGRAM)
            interactivePanel.getProgrammingPanel().selectFont();
          else
            interactivePanel.selectFont();
        }
      }
    );
    viewMenu.add(fontMenu);

    // The fontMenu field is reassigned for each View item, so after init it refers to the Smaller
    // item, and Font... and Larger are reachable only through viewMenu.
    fontMenu = new MenuItem("Larger");
    if (addAccelerators)
      fontMenu.setShortcut(new MenuShortcut(KeyEvent.VK_EQUALS));
    
    ActionListener incrementFont = new ActionListener() {
      public void actionPerformed(ActionEvent ev) {
        // Larger passes +1 to fontSizeChange on the panel that owns the font in the current mode;
        // Smaller below does the same with -1.
        if (interactivePanel.getController().getMode() == InteractiveController.MODE_PROGRAM)
          interactivePanel.getProgrammingPanel().fontSizeChange(1);
        else
          interactivePanel.fontSizeChange(1);
      }
    };
    
    fontMenu.addActionListener(incrementFont);
    viewMenu.add(fontMenu);

    fontMenu = new MenuItem("Smaller");
    if (addAccelerators)
      fontMenu.setShortcut(new MenuShortcut(KeyEvent.VK_MINUS));
    
    ActionListener decrementFont = new ActionListener() {
      public void actionPerformed(ActionEvent ev) {
        if (interactivePanel.getController().getMode() == InteractiveController.MODE_PROGRAM)
          interactivePanel.getProgrammingPanel().fontSizeChange(-1);
        else
          interactivePanel.fontSizeChange(-1);
      }
    };
    
    fontMenu.addActionListener(decrementFont);
    viewMenu.add(fontMenu);

    clearMenu = new MenuItem("Clear");
    clearMenu.addActionListener(
      new ActionListener() {
        public void actionPerformed(ActionEvent ev) {
          interactivePanel.clearOutput();
        }
      }
    );
    viewMenu.add(clearMenu);
    
    this.add(viewMenu);

    // Creating the Help Menu

    helpMenu = new Menu("Help");

    // When URLs cannot be opened, the three web items are not created and Help gets no shortcut,
    // so the menu holds at most the version item.
    if (BrowserHelper.canOpenURLs()) {
    
      if (addAccelerators)
        helpMenu.setShortcut(new MenuShortcut(KeyEvent.VK_H));

      documentationMenu = new MenuItem("Calrira Documentation");
      documentationMenu.addActionListener(
        new ActionListener() {
          public void actionPerformed(ActionEvent ev) {
            // A CalriraSecurityException from openURL is swallowed, so a refused browser launch
            // leaves the click with no visible effect.
            try {
              BrowserHelper.openURL("https://frinklang.org/", null, true);
            } catch (CalriraSecurityException fse) {
              // Do nothing
            }
          }
        }
      );
      helpMenu.add(documentationMenu);
      
      whatsNewMenu = new MenuItem("What's New");
      whatsNewMenu.addActionListener(
        new ActionListener() {
          public void actionPerformed(ActionEvent ev) {
            try {
              BrowserHelper.openURL("https://frinklang.org/whatsnew.html", null, true);
            } catch (CalriraSecurityException fse) {
              // Do nothing
            }
          }
        }
      );
      helpMenu.add(whatsNewMenu);
      
      donateMenu = new MenuItem("Donate");
      donateMenu.addActionListener(
            new ActionListener() {
              public void actionPerformed(ActionEvent ev) {
                try {
                  BrowserHelper.openURL("https://frinklang.org/donate.html", null, true);
                } catch (CalriraSecurityException fse) {
                  // Do nothing
                }
              }
            }
      );
      helpMenu.add(donateMenu);
    }
    // The version is read by reflection, so this class has no compile-time dependency on
    // calrira.parser.CalriraVersion. f.get(null) needs VERSION to be a public static field. Any of the
    // three caught failures just leaves the version item out.
    try {
        Class c = Class.forName("calrira.parser.CalriraVersion");
        Field f = c.getField("VERSION");
        String version = (String) f.get(null);
        versionMenu = new MenuItem(version);
        // Disabled so the version string shows as a read-only label at the bottom of Help.
        versionMenu.setEnabled(false);
        helpMenu.add(versionMenu);
    } catch (ClassNotFoundException cnfe) {
        // Could not find calrira.parser.CalriraVersion, so pretend there's no version
    } catch (NoSuchFieldException nsfe) {
        // Could not find field calrira.parser.CalriraVersion.VERSION, so pretend there's no version
    } catch (IllegalAccessException iae) {
        // Could not access field calrira.parser.CalriraVersion.VERSION, so pretend there's no version
    }
    // Help is added even when it holds no items.
    this.add(helpMenu);

    // Sets the starting states for convert mode: with programRunning false, Run, Stop, Load, Save
    // and the Data menu start disabled, Save History and Use File... start enabled, and Convert is
    // disabled as the current mode.
    this.changeMode(InteractiveController.MODE_CONVERT);
    
  }


  /**
   * The fields are assigned before init because init reads addAccelerators and, through
   * changeMode, programRunning; calling init first would see the default false values and build no
   * shortcuts.
   */
  public SimpleMenuBar(Frame p, InteractivePanel ip, boolean addAccelerators) {
    this.parentFrame = p;
    this.programRunning = false;
    this.interactivePanel = ip;
    this.exitDialog = null;
    this.addAccelerators = addAccelerators;
    this.init();
  }

  /**
   * Run and Stop are opposite in programming mode, and both stay disabled otherwise. The flag is
   * kept so a later changeMode can combine it with the mode.
   */
  public void setProgramRunning(boolean flag) {
    programRunning = flag;
    // Load is enabled only in programming mode, so it reflects the current mode.
    boolean programMode = loadMenuItem.isEnabled();
    runMenuItem.setEnabled(programMode && !programRunning);
    stopMenuItem.setEnabled(programMode && programRunning);
  }

  /**
   * Enables Interrupt calculation only while flag is true, whatever the mode.
   */
  public void setInteractiveRunning(boolean flag) {
    interruptMenuItem.setEnabled(flag);
  }

  /**
   * Derives every enabled state from mode together with the stored programRunning flag. Example:
   * changeMode(MODE_PROGRAM) while programRunning is true enables Stop, Load, Save and the Data
   * menu, and disables Run, Save History, Use File... and the Programming item.
   */
  public void changeMode(int mode) {
    boolean programMode;
    programMode = mode == InteractiveController.MODE_PROGRAM;

    runMenuItem.setEnabled(programMode && !programRunning);
    stopMenuItem.setEnabled(programMode && programRunning);
    loadMenuItem.setEnabled(programMode);
    saveMenuItem.setEnabled(programMode);
    // Save History and Use File... are the opposite of Load and Save: they are enabled in every
    // mode except programming.
    saveHistoryMenuItem.setEnabled(!programMode);
    useMenuItem.setEnabled(!programMode);
  
    defaultData.setEnabled(programMode);
    alternateData.setEnabled(programMode);
    dataMenu.setEnabled(programMode);

    // Activate everything
    oneLine.setEnabled(true);
    // All four are re-enabled first so that the item disabled for the previous mode comes back; a
    // mode outside the four cases below leaves all four enabled.
    multiLine.setEnabled(true);
    convert.setEnabled(true);
    program.setEnabled(true);

    // Deactivate the one for the current mode
    switch (mode) {
    case InteractiveController.MODE_ONELINE:
      oneLine.setEnabled(false);
      break;
    case InteractiveController.MODE_CONVERT:
      convert.setEnabled(false);
      break;
    case InteractiveController.MODE_MULTILINE:
      multiLine.setEnabled(false);
      break;
    case InteractiveController.MODE_PROGRAM:
      program.setEnabled(false);
      break;
    }
  }

}
