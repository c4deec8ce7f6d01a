package calrira.gui;

import calrira.expr.Environment;
import calrira.io.InputItem;
import calrira.io.InputManager;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.ScrollPane;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

/**
 * This class implements InputManager to get input from the user through a
 * modal AWT dialog instead of stdin.  It is the AWT twin of
 * {@link SwingInputManager}, for the AWT interactive and programming panels.
 */
public class AWTInputManager extends Dialog implements InputManager {
  /**
   * This is the background color of the text fields.
   **/
  private static final Color FIELD_BACKGROUND = new Color(0, 60, 0);

  /**
   * True only when the dialog closed through OK or Enter in the last field. Closing the window
   * leaves it false, so input returns null.
   */
  private boolean closedOK;
  private Label promptLabel;

  private Panel inputPanel;
  private ScrollPane scroll;

  private Vector<TextField> fieldList;

  private GridBagConstraints labelConstraints;
  private GridBagConstraints fieldConstraints;


  public AWTInputManager(Frame parent) {
    super(parent, "Calrira Input", true);
    setBackground(Color.black);
    setLayout(new BorderLayout());

    promptLabel = new Label("", Label.CENTER);
    promptLabel.setBackground(Color.black);
    promptLabel.setForeground(Color.green);

    Button okButton = new Button("OK");
    // The button would take the dialog's black background, so its label is drawn in green.
    okButton.setForeground(Color.green);
    okButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent ev) {
          setClosedOK(true);
          hide();
        }
      });

    inputPanel = new Panel(new GridBagLayout());
    inputPanel.setBackground(Color.black);
    scroll = new ScrollPane(ScrollPane.SCROLLBARS_AS_NEEDED);
    scroll.add(inputPanel);

    fieldList = new Vector<TextField>();

    add(promptLabel, BorderLayout.NORTH);
    add(scroll, BorderLayout.CENTER);
    add(okButton, BorderLayout.SOUTH);

    addWindowListener(new WindowAdapter(){
        public void windowOpened(WindowEvent e) {
          TextField f = fieldList.elementAt(0);
          f.requestFocus();
          f.setCaretPosition(f.getText().length());
        }

        public void windowClosing(WindowEvent e) {
          hide();
        }
      });

    setResizable(true);

    // Labels sit right-aligned in column 0. Fields take column 1 and the rest of the row.
    labelConstraints = new GridBagConstraints();
    labelConstraints.gridx = 0;
    labelConstraints.anchor = GridBagConstraints.EAST;

    fieldConstraints = new GridBagConstraints();
    fieldConstraints.gridx = 1;
    fieldConstraints.weightx = 1.0;
    fieldConstraints.gridwidth = GridBagConstraints.REMAINDER;
    fieldConstraints.fill = GridBagConstraints.HORIZONTAL;
  }


  /**
   * Width is at least the parent's width. The dialog is centred on the parent. show() blocks
   * because the dialog is modal.
   */
  private void packAndDisplay() {
    Container parent = getParent();
    Dimension psize = parent.getSize();

    // The first pack makes the new fields displayable, so their preferred sizes are known. An AWT
    // ScrollPane does not take its preferred size from its content, so it is then given the
    // content's size (plus room for the scroll bars), but no more than the parent's height.
    pack();
    Dimension isize = inputPanel.getPreferredSize();
    scroll.setPreferredSize(new Dimension(isize.width + scroll.getVScrollbarWidth() + 4,
        Math.min(isize.height + scroll.getHScrollbarHeight() + 4, psize.height)));
    pack();
    validate();

    // Default location... centered on parent window
    Point p = parent.getLocationOnScreen();
    Dimension dsize = getSize();

    int width = dsize.width;
    if (width < psize.width) {
      width = psize.width;
    }
    int height = dsize.height;

    setSize(width, height);
    setLocation(p.x + (psize.width - width) / 2, p.y + (psize.height - height) / 2);

    // Reset before show, so an OK from an earlier prompt does not count for this one.
    setClosedOK(false);

    show();
  }

    /**
     * Synchronized because listeners on the event thread set the flag while the calling thread
     * reads it after show() returns.
     */
    private synchronized void setClosedOK(boolean ok) {
        this.closedOK = ok;
    }

    private synchronized boolean getClosedOK() {
        return this.closedOK;
    }

  /* Implementation of calrira.io.InputManager interface */
  /**
   * AWT has no stock input dialog, so a single value is asked for with this dialog and one
   * unlabelled field that starts with the initial value. Returns null when cancelled.
   */
  public String input(String prompt, String initialValue,
                               Environment env) {
    String[] ret = ask(prompt, new String[] { null }, new String[] { initialValue });
    return (ret == null) ? null : ret[0];
  }


  /**
   * Returns one string per input item, in order, or null if closed without OK.
   */
  public String[] input (String prompt,
                                  InputItem[] inputItems,
                                  Environment env) {
    String[] labels = new String[inputItems.length];
    String[] defaults = new String[inputItems.length];
    for (int i = 0; i < inputItems.length; i++) {
      labels[i] = inputItems[i].label;
      defaults[i] = inputItems[i].defaultValue;
    }
    return ask(prompt, labels, defaults);
  }


  /**
   * Shows one field per label (a null label adds no label cell) and returns their texts, or null
   * if the dialog was closed without OK.
   */
  private String[] ask(String prompt, String[] labels, String[] defaults) {
    // Drops the fields from any earlier call so the same dialog can be reused.
    inputPanel.removeAll();
    fieldList.clear();

    promptLabel.setText(prompt == null ? "" : prompt);

    TextField lastField = null;
    for (int i = 0; i < labels.length; i++) {
      lastField = addField(labels[i], defaults[i]);
      fieldList.addElement(lastField);
    }

    // Only the last field submits on Enter; Enter in earlier fields does not close the dialog.
    if (lastField != null) {
      lastField.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent ev) {
          setClosedOK(true);
          hide();
        }
      });
    }

    packAndDisplay();

    if (!getClosedOK())
      return null;

    int count = fieldList.size();
    String[] ret = new String[count];
    for (int i = 0; i < count; i++) {
      String value = fieldList.elementAt(i).getText();
      ret[i] = (value == null) ? "" : value;
    }
    return ret;
  }


  private TextField addField(String label, String defaultValue) {

    if (label != null) {
      Label fieldLabel = new Label(label, Label.RIGHT);
      fieldLabel.setBackground(Color.black);
      fieldLabel.setForeground(Color.green);

      inputPanel.add(fieldLabel, labelConstraints);
    }

    TextField inputField = new TextField(20);
    inputField.setBackground(FIELD_BACKGROUND);
    inputField.setForeground(Color.green);
    if (defaultValue != null)
      inputField.setText(defaultValue);

    inputPanel.add(inputField, fieldConstraints);

    return inputField;
  }

}
