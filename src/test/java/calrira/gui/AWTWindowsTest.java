/*
 * Starts the AWT front ends through their main methods and drives their real windows with the Gui
 * helpers. The helpers type keys, press buttons and menu items, and poll for text, font sizes or
 * new dialogs. Gui disposes every window before and after each test, and records the URLs the help
 * menus open instead of starting a browser; the What's New check reads that record.
 * calriraCanvasExample instead places a canvas in a plain frame and checks the screen with Robot
 * captures.
 */
package calrira.gui;

import static org.junit.Assert.*;

import calrira.guitools.CalriraCanvas;
import calrira.parser.Calrira;

import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.Test;

/** The AWT interfaces (--awt, --fullscreen, --awt --prog, --awt -open FILE) and their dialogs, under Xvfb. */
public class AWTWindowsTest extends Gui
{
   @Test
   public void convertModeToolbarAndMenus() throws Exception
   {
      InteractivePanel.main(new String[0]);
      Frame w = (Frame) window("Calrira");
      TextField from = await(w, TextField.class, null);
      // Robot key presses go to whichever component has focus, so typing waits until the input
      // field owns it.
      await("focus", () -> from.isFocusOwner());
      // The tab moves focus to the target unit field, and Enter evaluates the conversion.
      type("3 feet\tm\n");
      awaitText(w, "3 feet -> m\n1143/1250 (exactly 0.9144)");
      press(find(w, Button.class, "\u2191"));
      // The up-arrow button recalls the last entry into both fields.
      await("history back", () -> text(w).endsWith("3 feet\nm\n"));
      press(find(w, Button.class, "( )"));
      // The button appends the parentheses and puts the caret between them, at index 7 of "3
      // feet()".
      await("inserted", () -> from.getText().equals("3 feet()") && from.getCaretPosition() == 7);

      TextArea output = find(w, TextArea.class, null);
      press(menuItem(w, "Font..."));
      Window fd = window("Font Selector");
      await(fd, TextField.class, null).setText("20");
      press(find(fd, Button.class, "OK"));
      // The size chosen in the dialog applies to both the output area and the input field.
      await("font 20", () -> output.getFont().getSize() == 20 && from.getFont().getSize() == 20);
      press(menuItem(w, "Smaller"));
      await("font 19", () -> output.getFont().getSize() == 19);
      press(menuItem(w, "Clear"));
      await("cleared", () -> output.getText().isEmpty());
      // Clearing the record first means only the URL this menu item opens is checked.
      opened.clear();
      press(menuItem(w, "What's New"));
      await("browser", new BooleanSupplier() { public boolean getAsBoolean() { return !opened.isEmpty(); } });
      assertTrue(opened.toString(), opened.get(0).matches("https?://.+"));
   }

   /** The README's CalriraCanvas example paints its text: dark pixels along the string, none below it. */
   @Test
   public void calriraCanvasExample() throws Exception
   {
      Calrira calrira = new Calrira();
      CalriraCanvas canvas = new CalriraCanvas(calrira.getEnvironment());
      calrira.setVariable("canvas", canvas);
      // The callback draws the text with its baseline at y 40, starting at x 20.
      calrira.parseString("canvas.setPaint[{|g| g.drawString[\"5 feet = \" + (5 feet -> \"cm\"), 20.0, 40.0]}]");
      Frame frame = new Frame("CalriraCanvas");
      frame.add(canvas);
      frame.setSize(300, 100);
      frame.setVisible(true);
      final Robot robot = new Robot();
      // The test waits for the canvas to be showing first, because getLocationOnScreen throws for
      // a component that is not on screen.
      final Point p = await(frame, CalriraCanvas.class, null).getLocationOnScreen();
      await("text painted", new BooleanSupplier() {
         // The band from y 28 to 41, x 20 to 120 holds the glyphs above the baseline and must have
         // more than 20 dark pixels. The band from y 45 to 55 below it must have none.
         public boolean getAsBoolean() { return dark(robot.createScreenCapture(new Rectangle(p.x + 20, p.y + 28, 100, 13))) > 20
               && dark(robot.createScreenCapture(new Rectangle(p.x, p.y + 45, 250, 10))) == 0; } });
   }

   /** The number of dark pixels in image. */
   static int dark(BufferedImage image)
   {
      int n = 0;
      for (int x = 0; x < image.getWidth(); x++)
         for (int y = 0; y < image.getHeight(); y++)
            n += (new Color(image.getRGB(x, y)).getGreen() < 80) ? 1 : 0;
      return n;
   }

   @Test
   public void fullScreenWithExitConfirmation() throws Exception
   {
      FullScreenAWTStarter.main(new String[0]);
      Frame w = (Frame) window("Calrira");
      // The full-screen frame must take the whole screen size.
      assertEquals(Toolkit.getDefaultToolkit().getScreenSize(), w.getSize());
      awaitText(w, "Version: " + calrira.parser.CalriraVersion.VERSION);
      TextField from = await(w, TextField.class, null);
      from.setText("2+2");
      // Dispatching an ActionEvent on the field acts like pressing Enter in an AWT TextField and
      // evaluates 2+2.
      press(from);
      awaitText(w, "2+2\n4");
      press(menuItem(w, "Exit"));
      Window confirm = window("Calrira exit confirmation");
      // Choosing No closes the dialog and keeps the main window showing.
      press(find(confirm, Button.class, "No"));
      await("dialog gone", () -> !confirm.isShowing());
      assertTrue(w.isShowing());
   }

   @Test
   public void programmingMode() throws Exception
   {
      InteractivePanel.main(new String[] {"--prog"});
      Frame w = (Frame) window("Calrira Programming Mode");
      await(w, TextArea.class, null).setText("println[2^10]");
      assertTrue(menuItem(w, "Run").isEnabled());
      press(menuItem(w, "Run"));
      // Program output appears in its own window rather than the editor.
      awaitText(window("Calrira Output Window"), "1024");
   }

   @Test
   public void openFileWithInputDialog() throws Exception
   {
      File f = tmp("println[\"Hi \" + input[\"Name?\"]]\n");
      InteractivePanel.main(new String[] {"-open", f.getPath()});
      Frame w = (Frame) window("Calrira - " + f.getName());
      // Running the file reaches input[], which opens the input dialog looked up next.
      press(await(w, Button.class, "Run"));
      Window d = window("Calrira Input");
      await(d, TextField.class, null).setText("Bob");
      press(find(d, Button.class, "OK"));
      awaitText(window("Calrira Output Window"), "Hi Bob");
   }
}
