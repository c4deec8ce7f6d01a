/*
 * Builds the window's menu bar and keeps its items in step with the interactive panel's mode and
 * running state. Each item's listener forwards the click to the interactive panel, its controller,
 * or the programming panel it returns. The Calrira and Data actions that reach the programming
 * panel skip the call when that panel is null. init builds every menu and ends by calling
 * changeMode for convert mode, so enablement is set before the bar is shown. Afterwards the owner
 * calls changeMode on mode switches, setProgramRunning when a program starts or stops, and
 * setInteractiveRunning around calculations; setProgramRunning reads Load's enabled state, so it
 * relies on changeMode having run first.
 */
package calrira.gui;

import calrira.expr.CalriraSecurityException;
import calrira.io.BrowserHelper;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.lang.reflect.Field;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

/**
 * Menu bar for the Calrira window. Item enablement follows the mode number passed to changeMode and
 * the running flags set by setProgramRunning and setInteractiveRunning.
 */
public class SwingMenuBar extends JMenuBar
{
   private JMenu calriraMenu;
   private JMenuItem loadMenuItem;
   private JMenuItem saveMenuItem;
   private JMenuItem saveHistoryMenuItem;
   private JMenuItem runMenuItem;
   private JMenuItem stopMenuItem;
   private JMenuItem useMenuItem;
   private JMenuItem interruptMenuItem;
   private JMenu modeMenu;
   private JMenuItem oneLine;
   private JMenuItem convert;
   private JMenuItem multiLine;
   private JMenuItem program;
   private JMenu dataMenu;
   private JMenuItem defaultData;
   private JMenuItem alternateData;
   private JMenu viewMenu;
   private JMenuItem fontMenu;
   private JMenuItem clearMenu;
   private JMenu helpMenu;
   private JMenuItem documentationMenu;
   private JMenuItem whatsNewMenu;
   private JMenuItem donateMenu;
   private JMenuItem versionMenu;

   private JFrame parentFrame;

   /**
    * Every listener reads this field when clicked rather than capturing a value when the listener
    * is built, so the listeners see the panel assigned in the constructor.
    */
   private SwingInteractivePanel iPanel;

   /**
    * Cached so that changeMode, which gets no running flag of its own, can still choose between
    * Run and Stop when programming mode is entered.
    */
   private boolean programRunning;

   /**
    * Both fields are assigned before init runs, because init's listeners read iPanel when clicked
    * and its closing changeMode call reads programRunning.
    */
   public SwingMenuBar(JFrame parent, SwingInteractivePanel iPanel)
   {
      parentFrame = parent;
      programRunning = false;
      this.iPanel = iPanel;
      init();
   }

   private void init()
   {
      calriraMenu = new JMenu("Calrira");
      calriraMenu.setMnemonic('F');

         loadMenuItem = new JMenuItem("Load", 'L');
         loadMenuItem.setAccelerator(KeyStroke.getKeyStroke('L',
               InputEvent.CTRL_DOWN_MASK));
         // getProgrammingPanel may return null; the check makes the click or Ctrl+L do nothing in
         // that case instead of failing.
         loadMenuItem.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               SwingProgrammingPanel pPanel = iPanel.getProgrammingPanel();
               if (pPanel != null)
                  pPanel.loadProgram();
            }
         });
         calriraMenu.add(loadMenuItem);

         saveMenuItem = new JMenuItem("Save", 'S');
         saveMenuItem.setAccelerator(KeyStroke.getKeyStroke('S',
               InputEvent.CTRL_DOWN_MASK));
         saveMenuItem.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               SwingProgrammingPanel pPanel = iPanel.getProgrammingPanel();
               if (pPanel != null)
                  pPanel.saveProgram();
            }
         });
         calriraMenu.add(saveMenuItem);

         saveHistoryMenuItem = new JMenuItem("Save History", 'S');
         saveHistoryMenuItem.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               iPanel.saveHistory();
            }
         });
         calriraMenu.add(saveHistoryMenuItem);

         runMenuItem = new JMenuItem("Run", 'R');
         runMenuItem.setAccelerator(KeyStroke.getKeyStroke('R',
               InputEvent.CTRL_DOWN_MASK));
         runMenuItem.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               SwingProgrammingPanel pPanel = iPanel.getProgrammingPanel();
               if (pPanel != null)
                  pPanel.runProgram();
            }
         });
         calriraMenu.add(runMenuItem);

         stopMenuItem = new JMenuItem("Stop", 'C');
         stopMenuItem.setAccelerator(KeyStroke.getKeyStroke('C',
               InputEvent.CTRL_DOWN_MASK));
         stopMenuItem.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               SwingProgrammingPanel pPanel = iPanel.getProgrammingPanel();
               if (pPanel != null)
                  pPanel.stopProgram();
            }
         });
         calriraMenu.add(stopMenuItem);

         useMenuItem = new JMenuItem("Use File...", 'U');
         useMenuItem.setAccelerator(KeyStroke.getKeyStroke('U',
               InputEvent.CTRL_DOWN_MASK));
         useMenuItem.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               iPanel.useFile();
            }
         });
         calriraMenu.add(useMenuItem);

         interruptMenuItem = new JMenuItem("Interrupt calculation", 'I');
         interruptMenuItem.setAccelerator(KeyStroke.getKeyStroke('I',
                                          InputEvent.CTRL_DOWN_MASK));
         // Starts disabled and is switched only by setInteractiveRunning; changeMode never changes
         // it, so it stays independent of the current mode.
         interruptMenuItem.setEnabled(false);
         interruptMenuItem.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               iPanel.getController().interrupt(true);
            }
         });
         calriraMenu.add(interruptMenuItem);

         JMenuItem exitMenuItem = new JMenuItem("Exit", 'Q');
         exitMenuItem.setAccelerator(KeyStroke.getKeyStroke('Q',
               InputEvent.CTRL_DOWN_MASK));
         exitMenuItem.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               int choice = JOptionPane.showConfirmDialog(null,
                     "Do you really want to exit Calrira?",
                     "Calrira Exit Confirmation",
                     JOptionPane.OK_CANCEL_OPTION);
               // OK_OPTION and YES_OPTION are both 0 in JOptionPane, so pressing OK passes this
               // test. Cancel or closing the dialog leaves Calrira running.
               if (choice == JOptionPane.YES_OPTION)
                  System.exit(0);
            }
         });
         calriraMenu.add(exitMenuItem);

      add(calriraMenu);

      // Mode numbers: 0 = convert, 1 = one-line, 2 = programming, 3 = multi-line
      modeMenu = new JMenu("Mode");
      modeMenu.setMnemonic('M');

         // The Ctrl+1, Ctrl+2 and Ctrl+3 accelerators follow the menu order One-Line, Convert,
         // Multi-Line, while Programming uses Ctrl+P.
         oneLine = new JMenuItem("One-Line", '1');
         oneLine.setAccelerator(KeyStroke.getKeyStroke('1',
               InputEvent.CTRL_DOWN_MASK));
         oneLine.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               // The item only asks the controller for a new mode; the menu's own enablement
               // changes only when changeMode is called.
               iPanel.getController().requestModeChange(InteractiveController.MODE_ONELINE);
            }
         });
         modeMenu.add(oneLine);

         convert = new JMenuItem("Convert", '2');
         convert.setAccelerator(KeyStroke.getKeyStroke('2',
               InputEvent.CTRL_DOWN_MASK));
         convert.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               iPanel.getController().requestModeChange(InteractiveController.MODE_CONVERT);
            }
         });
         modeMenu.add(convert);

         multiLine = new JMenuItem("Multi-Line", '3');
         multiLine.setAccelerator(KeyStroke.getKeyStroke('3',
               InputEvent.CTRL_DOWN_MASK));
         multiLine.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               iPanel.getController().requestModeChange(
                     InteractiveController.MODE_MULTILINE);
            }
         });
         modeMenu.add(multiLine);

         program = new JMenuItem("Programming", 'P');
         program.setAccelerator(KeyStroke.getKeyStroke('P', InputEvent.CTRL_DOWN_MASK));
         program.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               iPanel.getController().requestModeChange(
                     InteractiveController.MODE_PROGRAM);
            }
         });
         modeMenu.add(program);

      add(modeMenu);

      dataMenu = new JMenu("Data");

         // changeMode enables both Data items, and the Data menu itself, only in programming mode.
         defaultData = new JMenuItem("Use default units file");
         defaultData.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               SwingProgrammingPanel pPanel = iPanel.getProgrammingPanel();
               if (pPanel != null)
                  pPanel.useDefaultUnits();
            }
         });
         dataMenu.add(defaultData);

         alternateData = new JMenuItem("Select alternate units file...");
         alternateData.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               SwingProgrammingPanel pPanel = iPanel.getProgrammingPanel();
               if (pPanel != null)
                  pPanel.selectUnitsFile();
            }
         });
         dataMenu.add(alternateData);

      add(dataMenu);

      viewMenu = new JMenu("View");

         fontMenu = new JMenuItem("Font...", 'F');
         fontMenu.setAccelerator(KeyStroke.getKeyStroke('F', InputEvent.CTRL_DOWN_MASK));
         // Font actions are routed by the controller's current mode: in programming mode they go
         // to the programming panel, otherwise to the interactive panel.
         fontMenu.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               if (iPanel.getController().getMode() == InteractiveController.MODE_PROGRAM)
                  iPanel.getProgrammingPanel().selectFont();
               else
                  iPanel.selectFont();
            }
         });
         viewMenu.add(fontMenu);

         // fontMenu is reassigned for each View item, so after init the field refers to the
         // Smaller item; the Font and Larger items stay reachable only through viewMenu.
         fontMenu = new JMenuItem("Larger", '=');
         fontMenu.setAccelerator(KeyStroke.getKeyStroke('=',
               InputEvent.CTRL_DOWN_MASK));
         ActionListener largerAction = new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               // For example, Ctrl+= in programming mode passes +1 to the programming panel's
               // fontSizeChange, and Ctrl+- below passes -1; the panels decide the actual size
               // step.
               if (iPanel.getController().getMode() == InteractiveController.MODE_PROGRAM)
                  iPanel.getProgrammingPanel().fontSizeChange(1);
               else
                  iPanel.fontSizeChange(1);
            }
         };
         fontMenu.addActionListener(largerAction);
         viewMenu.add(fontMenu);

         fontMenu = new JMenuItem("Smaller", '-');
         fontMenu.setAccelerator(KeyStroke.getKeyStroke('-',
               InputEvent.CTRL_DOWN_MASK));
         fontMenu.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               if (iPanel.getController().getMode() == InteractiveController.MODE_PROGRAM)
                  iPanel.getProgrammingPanel().fontSizeChange(-1);
               else
                  iPanel.fontSizeChange(-1);
            }
         });
         viewMenu.add(fontMenu);

      add(viewMenu);

      helpMenu = new JMenu("Help");
      helpMenu.setMnemonic('H');

      // When the browser helper reports it cannot open URLs, the three link items are never built
      // and their fields stay null. Help then holds only the version entry, or nothing if that
      // lookup also fails.
      if (BrowserHelper.canOpenURLs())
      {
         documentationMenu = new JMenuItem("Calrira Documentation");
         documentationMenu.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               // A CalriraSecurityException is caught and dropped, so a refused open leaves the
               // user with no message.
               try
               {
                  BrowserHelper.openURL("https://frinklang.org/", null, true);
               } catch (CalriraSecurityException fse) { }
            }
         });
         helpMenu.add(documentationMenu);

         whatsNewMenu = new JMenuItem("What's New");
         whatsNewMenu.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               try
               {
                  BrowserHelper.openURL("https://frinklang.org/whatsnew.html", null, true);
               } catch (CalriraSecurityException fse) { }
            }
         });
         helpMenu.add(whatsNewMenu);

         donateMenu = new JMenuItem("Donate");
         donateMenu.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               try
               {
                  BrowserHelper.openURL("https://frinklang.org/donate.html", null, true);
               } catch (CalriraSecurityException fse) { }
            }
         });
         helpMenu.add(donateMenu);
      }

      // Look up the version string by reflection; the menu entry is skipped
      // if the class or field is not available.
      try
      {
         // Class.forName resolves the class by name at run time, so this code needs no
         // compile-time reference to it.
         Class versionClass = Class.forName("calrira.parser.CalriraVersion");
         Field versionField = versionClass.getField("VERSION");
         // get(null) reads the field as a static value. The item is disabled so that the version
         // appears as a label that cannot be clicked.
         versionMenu = new JMenuItem((String) versionField.get(null));
         versionMenu.setEnabled(false);
         helpMenu.add(versionMenu);
      }
      catch (ClassNotFoundException cnfe) { }
      catch (NoSuchFieldException nsfe) { }
      catch (IllegalAccessException iae) { }



      add(helpMenu);

      // Sets the starting enablement for convert mode. programRunning is still false here, so Run
      // and Stop both come out disabled.
      changeMode(InteractiveController.MODE_CONVERT);
   }

   /**
    * Stores the flag so that a later changeMode can restore the correct Run and Stop states. Run
    * and Stop are set to opposite states here while in programming mode, and both stay disabled
    * otherwise.
    */
   public void setProgramRunning(boolean isRunning)
   {
      programRunning = isRunning;
      // Load is enabled only in programming mode, so it reflects the current mode.
      boolean programmingMode = loadMenuItem.isEnabled();
      // Example: in programming mode with isRunning true, Run is disabled and Stop enabled; with
      // isRunning false the two swap.
      runMenuItem.setEnabled(programmingMode && !isRunning);
      stopMenuItem.setEnabled(programmingMode && isRunning);
   }

   /**
    * Affects only the Interrupt item, regardless of the current mode.
    */
   public void setInteractiveRunning(boolean running)
   {
      interruptMenuItem.setEnabled(running);
   }

   /**
    * Recomputes each mode-dependent item from the given mode alone, plus the cached programRunning
    * flag, so calling it again with the same mode changes nothing.
    */
   public void changeMode(int mode)
   {
      boolean programmingMode = (mode == InteractiveController.MODE_PROGRAM);


      // Enable/Disable File Menu items
      runMenuItem.setEnabled(programmingMode && !programRunning);
      // Stop is enabled only when programming mode and a running program coincide; this uses the
      // flag last stored by setProgramRunning.
      stopMenuItem.setEnabled(programmingMode && programRunning);
      loadMenuItem.setEnabled(programmingMode);
      saveMenuItem.setEnabled(programmingMode);
      // Save History and Use File are the inverse of Load and Save: enabled whenever the mode is
      // not programming.
      saveHistoryMenuItem.setEnabled(!programmingMode);
      useMenuItem.setEnabled(!programmingMode);

      // Enable/Disable Data menu
      defaultData.setEnabled(programmingMode);
      alternateData.setEnabled(programmingMode);
      // Disabling the Data menu itself also keeps it from opening, on top of disabling its two
      // items.
      dataMenu.setEnabled(programmingMode);

      // Enable/Disable Mode menu items
      oneLine.setEnabled(true);
      multiLine.setEnabled(true);
      convert.setEnabled(true);
      program.setEnabled(true);
      switch (mode)
      {
      case InteractiveController.MODE_CONVERT:
         convert.setEnabled(false);
         break;
      case InteractiveController.MODE_ONELINE:
         oneLine.setEnabled(false);
         break;
      case InteractiveController.MODE_MULTILINE:
         multiLine.setEnabled(false);
         break;
      case InteractiveController.MODE_PROGRAM:
         program.setEnabled(false);
      }


   }
}
