package calrira.gui;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * This is a modal class that pops up a dialog for the user to select
 * a font for use in the Calrira AWT GUI.  It is the AWT twin of
 * {@link SwingFontSelectorDialog}.
 *
 * To use: create this class, then call showCentered().
 *
 */

public class FontSelectorDialog extends Dialog {

  private Font font;

  private TextField fontSizeField;
  private Checkbox bold;
  private Checkbox monospaced;


  /**
   * Modal. f may be null; the fields then start at size 12, not bold, not monospaced.
   */
  public FontSelectorDialog(Frame parent, Font f) {
    super(parent, "Font Selector", true);

    font=f;
    initGUI();
  }

  private void initGUI() {
    Panel dialogBox = new Panel(new GridLayout(0,1,0,5));

    dialogBox.add(new Label("Font Size (points)"));
    // Enter in the size field acts the same as OK.
    ActionListener okListener = new ActionListener() {
        public void actionPerformed(ActionEvent ev) {
          changeFont();
          hide();
        }
      };
    fontSizeField = new TextField(3);
    fontSizeField.addActionListener(okListener);

    dialogBox.add(fontSizeField);

    bold=new Checkbox("Bold",false);
    dialogBox.add(bold);

    monospaced=new Checkbox("Monospaced",false);
    dialogBox.add(monospaced);

    add(dialogBox, BorderLayout.CENTER);

    Panel buttonPanel = new Panel(new FlowLayout(FlowLayout.RIGHT));
    Button okButton = new Button("OK");
    okButton.addActionListener(okListener);

    Button cancelButton = new Button("Cancel");
    cancelButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent ev) {
          hide();
        }
      });
    buttonPanel.add(okButton);
    buttonPanel.add(cancelButton);

    add(buttonPanel,BorderLayout.SOUTH);

    // An AWT dialog does not hide itself when its close box is used; closing is a Cancel.
    addWindowListener(new WindowAdapter() {
        public void windowClosing(WindowEvent e) {
          hide();
        }
      });

    pack();
  }

  /**
   * Only size, bold and monospaced are kept. The family becomes Monospaced or SansSerif and italic
   * is dropped.
   */
  private void changeFont() {
    int style = Font.PLAIN;
    if (bold.getState()) style |= Font.BOLD;
    String name;
    if (monospaced.getState()) {
      name="Monospaced";
    } else {
      name="SansSerif";
    }
    font=new Font(name, style, getFontSize());
  }

  /**
   * Falls back to 12 when the text is not an integer.
   */
  private int getFontSize() {
    int size = 12;

    try {
      size=Integer.parseInt(fontSizeField.getText().trim());
    } catch (NumberFormatException nfe) {}

    return size;
  }

  public Font getFont() {
    return font;
  }

  private void initializeFieldsFromFont() {
    int size = 12;

    if (font != null) {
      size = font.getSize();
      bold.setState((font.getStyle() & Font.BOLD) != 0);
      monospaced.setState(font.getName().equals("Monospaced"));
    }
    fontSizeField.setText(Integer.toString(size));
  }

  /**
   * Fields are reloaded from the current font each time, so an earlier cancelled edit does not
   * carry over. The parent must be showing, since getLocationOnScreen needs it on screen.
   */
  public void showCentered() {
    initializeFieldsFromFont();

    Container parent = getParent();
    Point p = parent.getLocationOnScreen();
    Dimension psize = parent.getSize();
    Dimension dsize = this.getSize();

    int x = p.x + (psize.width - dsize.width) / 2;
    int y = p.y;
    this.setLocation(x, y + (psize.height - dsize.height) / 2);
    fontSizeField.selectAll();
    fontSizeField.requestFocus();
    pack();
    show();
  }
}
