/*
 * Shows a modal Swing dialog for choosing a font size in points, bold and monospaced, and builds a
 * new Font from those choices. showCentered loads the fields from the current font, centres the
 * dialog on its parent and blocks until OK, Enter in the size field or Cancel hides it. Only OK
 * and Enter replace the stored font, so afterwards getFont returns either the new font or the one
 * held before.
 */
package calrira.gui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * This is a modal class that pops up a dialog for the user to select
 * a font for use in the Calrira GUI.  Since this class depends on
 * javax.swing, only use this class in a method that you know will
 * only be called when there is a Java 2 environment available.
 *
 * To use: create this class, then call showCentered().
 *
 */

public class SwingFontSelectorDialog extends JDialog {

  private Font font;

  private JTextField fontSizeField;
  private JCheckBox bold;
  private JCheckBox monospaced;

  private JButton okButton;
  private JButton cancelButton;


  public SwingFontSelectorDialog(JFrame parent, Font f) {
    super(parent, "Font Selector", true);

    font=f;
    initGUI();
  }

  private void initGUI() {
    JPanel dialogBox = new JPanel(new GridLayout(0,1,0,5));

    dialogBox.add(new Label("Font Size (points)"));
    // Shared by the OK button and Enter in the size field, so both apply the choices before
    // hiding; Cancel hides without calling changeFont.
    ActionListener okListener = new ActionListener() {
        public void actionPerformed(ActionEvent ev) {
          changeFont();
          hide();
        }
      };
    fontSizeField = new JTextField(3);
    fontSizeField.addActionListener(okListener);

    dialogBox.add(fontSizeField);

    bold=new JCheckBox("Bold",false);
    dialogBox.add(bold);

    monospaced=new JCheckBox("Monospaced",false);
    dialogBox.add(monospaced);

    getContentPane().add(dialogBox, BorderLayout.CENTER);

    JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    okButton = new JButton("OK");
    okButton.addActionListener(okListener);

    cancelButton = new JButton("Cancel");
    cancelButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent ev) {
          hide();
        }
      });
      buttonPanel.add(okButton);
      buttonPanel.add(cancelButton);

      getContentPane().add(buttonPanel,BorderLayout.SOUTH);

    pack();
  }

  private void changeFont() {
    // Update the font
    int style = Font.PLAIN;
    // Bold is the only style offered, so the style is PLAIN or BOLD; the family is Monospaced or
    // else SansSerif, which drops any other family the starting font had.
    if (bold.isSelected ()) style |= Font.BOLD;
    String name;
    if (monospaced.isSelected ()) {
      name="Monospaced";
    } else {
      name="SansSerif";
    }
    font=new Font(name, style, getFontSize());
  }

  /**
   * Text that does not parse falls back to 12: "abc" gives 12, and " 14 " gives 14 after trim.
   */
  public int getFontSize() {
    int size = 12;

    try {
      size=Integer.parseInt(fontSizeField.getText().trim());
    } catch (NumberFormatException nfe) {}

    return size;
  }

  public Font getFont() {
    return font;
  }

  public void initializeFieldsFromFont() {
    int size = 12;

    // With a null font the size field shows 12 and the check boxes keep their previous state.
    if (font != null) {
      size = font.getSize();
      bold.setSelected((font.getStyle() & Font.BOLD) != 0);
      monospaced.setSelected(font.getName().equals("Monospaced"));
    }
    fontSizeField.setText(Integer.toString(size));
  }

  public void  showCentered() {
    initializeFieldsFromFont();

    Container parent = getParent();
    Point p = parent.getLocationOnScreen();
    Dimension psize = parent.getSize();
    Dimension dsize = this.getSize();

    // Example: a parent at x=100 that is 800 wide and a dialog 200 wide give x=100+300=400; y is
    // centred the same way. The dialog size is read before the pack below, so it comes from the
    // pack done in initGUI.
    int x = p.x + (psize.width - dsize.width) / 2;
    int y = p.y;
    this.setLocation(x, y + (psize.height - dsize.height) / 2);
    fontSizeField.selectAll();
    fontSizeField.requestFocus();
    pack();
    show();
  }
}
