/*
 * Drives the Swing front end through its real windows and checks the text that appears in them.
 * Each test calls SwingInteractivePanel.main with a set of command-line flags, finds the resulting
 * frame by its title, and then acts on it. It types keys, sets text, presses buttons and menu
 * items, and awaits the expected output. Window lookup, component search, waiting and key input
 * come from the Gui base class. The two static helpers here find a menu item by its label and
 * approve a file chooser. A window's title is the only handle a test uses to reach a dialog, so
 * every title string must match the application exactly.
 */
package calrira.gui;

import static org.junit.Assert.*;

import java.awt.Button;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.swing.*;

import org.junit.Test;

/** The Swing interface (--swing, -1, -open FILE) and its dialogs, driven under Xvfb. */
public class SwingWindowsTest extends Gui
{
   /**
    * Walks the frame's menu bar menu by menu and item by item, and returns the first item whose
    * text equals label exactly, or null if none does. The window must be a JFrame, or the cast
    * throws.
    */
   static JMenuItem item(Window w, String label)
   {
      JMenuBar mb = ((JFrame) w).getJMenuBar();
      for (int i = 0; i < mb.getMenuCount(); i++)
         for (int j = 0; j < mb.getMenu(i).getItemCount(); j++)
            if (label.equals(mb.getMenu(i).getItem(j).getText()))
               return mb.getMenu(i).getItem(j);
      return null;
   }

   /** Approves file f in the file chooser titled title. */
   static void choose(String title, File f) throws Exception
   {
      // Looks up the chooser inside the dialog titled title. Selecting and approving run together
      // on the event dispatch thread, and invokeAndWait returns only after approveSelection has
      // run.
      JFileChooser fc = await(window(title), JFileChooser.class, null);
      SwingUtilities.invokeAndWait(() -> { fc.setSelectedFile(f); fc.approveSelection(); });
   }

   /**
    * With no flags the panel opens with separate from and to fields. The tab moves the caret from
    * "3 feet" into the target field, and the newline converts: 3 × 0.3048 m = 0.9144 m, shown as
    * the reduced fraction 9144/10000 = 1143/1250. Up arrow brings the last entry back into both
    * fields, and down arrow steps past it to empty fields.
    */
   @Test
   public void convertModeWithHistory() throws Exception
   {
      SwingInteractivePanel.main(new String[0]);
      Window w = window("Calrira");
      await("focus", () -> find(w, JTextField.class, null).isFocusOwner());
      type("3 feet\tm\n");
      awaitText(w, "3 feet -> m\n1143/1250 (exactly 0.9144)");
      key(0, KeyEvent.VK_UP);
      await("history back", () -> text(w).endsWith("3 feet\nm\n"));
      key(0, KeyEvent.VK_DOWN);
      await("history forward", () -> text(w).endsWith("0.9144)\n\n\n"));
   }

   @Test
   public void oneLineMultiLineAndInterrupt() throws Exception
   {
      // The -1 flag opens one-line mode, where "2+3*4" gives 14 because multiplication binds
      // first.
      SwingInteractivePanel.main(new String[] {"-1"});
      Window w = window("Calrira");
      await("focus", () -> find(w, JTextField.class, null).isFocusOwner());
      type("2+3*4\n");
      awaitText(w, "2+3*4\n14");
      // The Multi-Line item replaces the single field with a text area, which is then evaluated
      // with Ctrl+Enter.
      press(item(w, "Multi-Line"));
      JTextArea area = await(w, JTextArea.class, null);
      await("focus", () -> area.isFocusOwner());
      area.setText("while true\n k = 1");
      key(KeyEvent.VK_CONTROL, KeyEvent.VK_ENTER);
      JMenuItem interrupt = item(w, "Interrupt calculation");
      // The endless loop keeps the calculation running. The interrupt item is pressed only once it
      // is enabled, which shows that the calculation really started.
      await("running", () -> interrupt.isEnabled());
      press(interrupt);
      awaitText(w, "Calculation interrupted.");
      // A fresh calculation after the interrupt shows the panel still evaluates.
      area.setText("6*7");
      key(KeyEvent.VK_CONTROL, KeyEvent.VK_ENTER);
      awaitText(w, "6*7\n42");
   }

   @Test
   public void programmingMode() throws Exception
   {
      // The program is saved to g, which is f's path with "2" appended, so the loaded file f
      // itself is never overwritten.
      File f = tmp("println[6*7]\n"), g = new File(f.getPath() + "2");
      SwingInteractivePanel.main(new String[] {"-open", f.getPath()});
      Window w = window("Calrira");
      JTextArea prog = await(w, JTextArea.class, null);
      awaitText(w, "println[6*7]");
      press(find(w, JButton.class, "Run"));
      // Run sends println output to a separate output window rather than the editor frame.
      Window out = window("Calrira Output Window");
      awaitText(out, "42");

      prog.setText("while true\n k = 1\n");
      press(find(w, JButton.class, "Run"));
      // The Stop button is enabled only while a program runs, so waiting on it makes sure the loop
      // started before Stop is pressed.
      await("running", () -> find(w, JButton.class, "Stop").isEnabled());
      press(find(w, JButton.class, "Stop"));
      awaitText(out, "-- Program stopped by user. --");

      press(find(w, JButton.class, "Save"));
      choose("Save program", g);
      // The saved text "while true\n k = 1\n" is 10 + 1 + 6 + 1 = 18 characters, so a length of 18
      // means the whole program reached disk.
      await("saved", () -> g.length() == 18);
      // Clearing the area first means the expected text can appear again only through Load.
      prog.setText("");
      press(find(w, JButton.class, "Load"));
      choose("Load program", f);
      awaitText(w, "println[6*7]");
      g.delete();
   }

   /** -open FILE makes the programming panel's frame: its title, View > Font... and two-field input work. */
   @Test
   public void openFileFrame() throws Exception
   {
      // The program asks for a two-field form, and only the first field is filled in below.
      File f = tmp("println[input[\"Form\", [\"A\", \"B\"]]]\n");
      SwingInteractivePanel.main(new String[] {"-open", f.getPath()});
      // With -open the frame title carries the file name.
      Window w = window("Calrira - " + f.getName());
      press(item(w, "Font..."));
      press(find(window("Font Selector"), JButton.class, "Cancel"));
      press(await(w, JButton.class, "Run"));
      Window d = window("Calrira Input");
      await(d, JTextField.class, null).setText("1");
      // The input dialog's OK is an AWT Button, not a JButton. The empty second field shows up as
      // the blank after the comma in "[1, ]".
      press(find(d, Button.class, "OK"));
      awaitText(window("Calrira Output Window"), "[1, ]");
   }

   /** An edit marks the loaded program as unsaved in the title. */
   @Test
   public void editMarksTitle() throws Exception
   {
      File f = tmp("println[1]\n");
      SwingInteractivePanel.main(new String[] {"-open", f.getPath()});
      Window w = window("Calrira - " + f.getName());
      await(w, JTextArea.class, null).append("println[2]\n");
      // The lookup of the title ending in "*" is itself the check that the edit marked the program
      // as unsaved.
      window("Calrira - " + f.getName() + "*");
   }

   /** The Calrira menu's Run and Stop follow a program started in --prog mode. */
   @Test
   public void runAndStopMenu() throws Exception
   {
      SwingInteractivePanel.main(new String[] {"--prog"});
      Window w = window("Calrira Programming Mode");
      await(w, JTextArea.class, null).setText("while true\n k = 1\n");
      press(item(w, "Run"));
      final JMenuItem stop = item(w, "Stop");
      // Stop must be enabled and Run disabled at the same time. Run is looked up again on every
      // poll.
      await("running", new BooleanSupplier() {
         public boolean getAsBoolean() { return stop.isEnabled() && !item(w, "Run").isEnabled(); } });
      press(stop);
      awaitText(window("Calrira Output Window"), "-- Program stopped by user. --");
   }

   @Test
   public void inputDialog() throws Exception
   {
      SwingInteractivePanel.main(new String[0]);
      Window w = window("Calrira");
      JTextField from = await(w, JTextField.class, null);
      // invokeLater returns at once, so the test thread can go on to answer the input dialog while
      // the evaluation started on the event thread waits for it.
      SwingUtilities.invokeLater(() -> { from.setText("\"Hi \" + input[\"Name?\"]"); from.postActionEvent(); });
      Window d = window("Input");
      await(d, JTextField.class, null).setText("Bob");
      press(find(d, JButton.class, "OK"));
      // The result is "Hi " joined to the answer typed into the dialog.
      awaitText(w, "Hi Bob");
   }

   @Test
   public void menuDialogs() throws Exception
   {
      // The used file defines zz as 99, so "zz + 1" below gives 100. The history is saved next to
      // it with the suffix ".hist".
      File u = tmp("zz = 99\n"), h = new File(u.getPath() + ".hist");
      SwingInteractivePanel.main(new String[0]);
      Window w = window("Calrira");
      JTextField from = await(w, JTextField.class, null);
      press(item(w, "Use File..."));
      choose("Use File", u);
      SwingUtilities.invokeLater(() -> { from.setText("zz + 1"); from.postActionEvent(); });
      awaitText(w, "zz + 1\n100");
      press(item(w, "Save History"));
      choose("Save History", h);
      await("history saved", () -> h.length() > 0);
      // A non-empty file alone could hold other text, so its contents are also checked for the
      // evaluated entry.
      assertTrue(Files.readString(h.toPath()).contains("zz + 1"));

      JTextPane output = find(w, JTextPane.class, null);
      press(item(w, "Font..."));
      Window fd = window("Font Selector");
      await(fd, JTextField.class, null).setText("20");
      press(find(fd, JButton.class, "OK"));
      // The Font Selector sets the output pane's size to 20, and Larger then raises it by one, to
      // 21.
      await("font 20", () -> output.getFont().getSize() == 20);
      press(item(w, "Larger"));
      await("font 21", () -> output.getFont().getSize() == 21);

      press(item(w, "Exit"));
      Window confirm = window("Calrira Exit Confirmation");
      press(find(confirm, JButton.class, "Cancel"));
      // Cancel in the exit confirmation must close only the dialog and leave the main window
      // showing.
      await("dialog gone", () -> !confirm.isShowing());
      assertTrue(w.isShowing());

      // Clearing the list first means any entry found afterwards came from the documentation item.
      opened.clear();
      press(item(w, "Calrira Documentation"));
      await("browser", new BooleanSupplier() { public boolean getAsBoolean() { return !opened.isEmpty(); } });
      assertTrue(opened.toString(), opened.get(0).matches("https?://.+"));
      // The fifth menu of the bar is taken to be Help, and its last item is expected to be
      // disabled.
      JMenu help = ((JFrame) w).getJMenuBar().getMenu(4);
      assertFalse(help.getItem(help.getItemCount() - 1).isEnabled());
      h.delete();
   }
}
