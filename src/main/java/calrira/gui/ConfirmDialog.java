package calrira.gui;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * A modal AWT dialog that asks the user to confirm an action with a Yes or
 * No button.  One instance may be reused: call {@link #display} each time.
 */
public class ConfirmDialog extends Dialog
{
   /** The value display returns when the user pressed Yes. */
   public static final int YES = 1;

   /** The value display returns for No, or when the window was closed. */
   public static final int NO = 0;

   private Label messageLabel;
   private int answer;

   public ConfirmDialog(Frame parent)
   {
      super(parent, "", true);
      setLayout(new BorderLayout());

      messageLabel = new Label("", Label.CENTER);
      add(messageLabel, BorderLayout.CENTER);

      Panel buttonPanel = new Panel(new FlowLayout(FlowLayout.CENTER));
      Button yesButton = new Button("Yes");
      yesButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) { close(YES); }
         });
      buttonPanel.add(yesButton);

      Button noButton = new Button("No");
      noButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) { close(NO); }
         });
      buttonPanel.add(noButton);
      add(buttonPanel, BorderLayout.SOUTH);

      // Closing the window counts as No.
      addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) { close(NO); }
         });
   }

   private void close(int value)
   {
      answer = value;
      setVisible(false);
   }

   /**
    * Shows the message with the given title, centred on the parent, and
    * blocks until the user answers.
    *
    * @return {@link #YES} (1) if the user confirmed, {@link #NO} (0) otherwise.
    */
   public int display(String message, String title)
   {
      setTitle(title);
      messageLabel.setText(message);
      answer = NO;
      pack();

      Container parent = getParent();
      Point p = parent.getLocationOnScreen();
      Dimension psize = parent.getSize();
      Dimension dsize = getSize();
      setLocation(p.x + (psize.width - dsize.width) / 2,
                  p.y + (psize.height - dsize.height) / 2);

      // Modal, so this returns only once a button or the close box hid the dialog.
      setVisible(true);
      return answer;
   }
}
