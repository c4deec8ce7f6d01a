package calrira.gui;

import calrira.expr.Environment;
import calrira.io.InputItem;
import calrira.io.InputManager;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.text.JTextComponent;

/**
 * This class implements InputManager to provide an alternate way of
 * getting input from the user.  In some cases, it is better not to
 * use stdin to get the user's input from the console (since so much
 * of the GUI is now based on event-based Swing, the console interface
 * may not be appropriate).  This is a modal dialog that will pop up
 * to prompt the user for input.
 *
 * Since this class depends on javax.swing, only use this class in a
 * method that you know will only be called when there is a Java 2
 * environment available.
 *
 */
public class SwingInputManager extends JDialog implements InputManager {
  /**
   * This is the background color of the text fields.
   **/
  private static final Color FIELD_BACKGROUND = new Color(0, 60, 0);

  /**
   * True only when the dialog closed through OK or Enter in the last field. Closing the window
   * leaves it false, so input returns null.
   */
  private boolean closedOK;
  private JFrame parentFrame;
  private JLabel promptLabel;

  private JPanel inputPanel;
  private JScrollPane scroll;

  private Vector<JTextComponent> fieldList;

  private GridBagConstraints labelConstraints;
  private GridBagConstraints fieldConstraints;


  public SwingInputManager(JFrame parent) {
    super(parent, "Calrira Input", true);
    parentFrame = parent;
    setBackground(Color.black);

    promptLabel = new JLabel("", JLabel.CENTER);
    promptLabel.setOpaque(true);
    promptLabel.setBackground(Color.black);
    promptLabel.setForeground(Color.green);
    promptLabel.setBorder(BorderFactory.createEmptyBorder(7,0,4,0));

    Button okButton = new Button("OK");
    okButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent ev) {
          setClosedOK(true);
          hide();
        }
      });

    Container cp = getContentPane();

    GridBagLayout gbl = new GridBagLayout();
    inputPanel = new JPanel(gbl);
    inputPanel.setBorder(BorderFactory.createMatteBorder(10,0,10,0,Color.black));
    inputPanel.setBackground(Color.black);
    scroll =
        new JScrollPane(inputPanel,
                        ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                        ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    scroll.setBorder(BorderFactory.createEmptyBorder());

    fieldList = new Vector<JTextComponent>();

    cp.add(promptLabel, BorderLayout.NORTH);
    cp.add(scroll, BorderLayout.CENTER);
    cp.add(okButton, BorderLayout.SOUTH);

    addWindowListener(new WindowAdapter(){
        public void windowOpened(WindowEvent e) {
          // Requires at least one field; with no input items elementAt(0) throws.
          JTextComponent f = fieldList.elementAt(0);
          f.requestFocus();
          f.setCaretPosition(f.getText().length());
        }

        public void windowGainedFocus(WindowEvent e) {
          JTextComponent f = fieldList.elementAt(0);
          f.setCaretPosition(f.getText().length());
          f.requestFocus();
        }

        public void windowClosing(WindowEvent e) {
          hide();
        }
      });

    setResizable(true);

    // Labels sit right-aligned in column 0. Fields take column 1 and the rest of the row, and
    // weightx 1.0 gives them any extra width.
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
   * Width is at least the parent's width; height is the preferred height. The dialog is centred on
   * the parent. show() blocks because the dialog is modal.
   */
  private void packAndDisplay() {
        // Just to be safe, make sure everything has been properly layed out
    pack();
    validate();

    // Default location... centered on parent window
    Container parent = getParent();
    Point p = parent.getLocationOnScreen();
    Dimension psize = parent.getSize();
    Dimension dsize = getPreferredSize();

    int width = dsize.width;
    if (width < psize.width) {
      width = psize.width;
    }
    int height = dsize.height;

    setSize(width, height);

    int x = p.x + (psize.width - width) / 2;
    int y = p.y;

    setLocation(x, y + (psize.height - height) / 2);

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
  public String input(String prompt, String initialValue,
                               Environment env) {
    // Single-value input uses a stock option dialog rather than this one; it returns null when
    // cancelled.
    return JOptionPane.showInputDialog(parentFrame, prompt, initialValue);
  }


  /**
   * Returns one string per input item, in order, or null if closed without OK. Null field text
   * becomes "".
   */
  public String[] input (String prompt,
                                  InputItem[] inputItems,
                                  Environment env) {

    String ret[] = null;

    // Drops the fields from any earlier call so the same dialog can be reused.
    this.clearGUI();

    if (prompt == null) {
      promptLabel.setText("");
    } else {
      promptLabel.setText(prompt);
    }

    JTextComponent lastField = null;
    for (int i = 0; i < inputItems.length; i++) {
      lastField = addInputItem(inputItems[i]);
      fieldList.addElement(lastField);
    }

    // Only the last field submits on Enter; Enter in earlier fields does not close the dialog.
    if (lastField instanceof JTextField) {
      ((JTextField) lastField).addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent ev) {
          setClosedOK(true);
          hide();
        }
      });
    }

    packAndDisplay();

    if (getClosedOK()) {
      int count = fieldList.size();
      ret = new String[count];
      for (int i = 0; i < count; i++) {
        JTextComponent field =
          fieldList.elementAt(i);
        String value = field.getText();
        if (value == null) value = "";
        ret[i] = value;
      }
    }
    return ret;
  }


  private void clearGUI() {

    inputPanel.removeAll();
    fieldList.clear();
  }


  private JTextComponent addInputItem(InputItem ii) {
    return addField(ii.label, ii.defaultValue);
  }


  /**
   * A null label adds no label cell. Each field ends its grid row.
   */
  private JTextComponent addField(String label, String defaultValue) {

    // If the label is not null, add a JLabel
    if (label != null) {
      JLabel fieldLabel = new JLabel(label, JLabel.RIGHT);
      fieldLabel.setBorder(BorderFactory.createMatteBorder(3,7,3,7,Color.black));
      fieldLabel.setOpaque(true);
      fieldLabel.setBackground(Color.black);
      fieldLabel.setForeground(Color.green);

      inputPanel.add(fieldLabel, labelConstraints);
    }

    // Add a text field for input
    JTextField inputField = new JTextField();
    inputField.setBackground(FIELD_BACKGROUND);
    inputField.setOpaque(true);
    inputField.setForeground(Color.green);
    inputField.setCaretColor(Color.yellow);
    inputField.setBorder(BorderFactory.createMatteBorder(3,0,3,7,Color.black));
    inputField.setColumns(20);
    if (defaultValue != null)
      inputField.setText(defaultValue);

    inputPanel.add(inputField, fieldConstraints);

    return inputField;
  }

}
