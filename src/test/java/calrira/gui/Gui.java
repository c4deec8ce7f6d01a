package calrira.gui;

import static org.junit.Assert.fail;

import calrira.io.BrowserHelper;

import java.awt.*;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;

/** Base of the window tests (run under Xvfb): finds the real windows, presses, types, reads. */
public abstract class Gui
{
   private static Robot robot;
   /** The URLs the Help menus opened: no browser is started. */
   static Vector<String> opened = new Vector<String>();

   @BeforeClass
   public static void noBrowser()
   {
      BrowserHelper.setURLLauncher((url, env, uncooked) -> opened.add(url));
   }

   @Before
   @After
   public void closeAll()
   {
      for (Window w : Window.getWindows())
         w.dispose();
   }

   static void await(String what, BooleanSupplier cond) throws Exception
   {
      for (int i = 0; i < 300 && !cond.getAsBoolean(); i++)
         Thread.sleep(100);
      if (!cond.getAsBoolean())
         fail("timed out waiting for " + what);
   }

   /** The showing frame or dialog whose title starts with prefix. */
   static Window window(String prefix) throws Exception
   {
      Window[] found = new Window[1];
      await("window " + prefix, () -> {
         for (Window w : Window.getWindows())
            if (w.isShowing() && (w instanceof Frame ? ((Frame) w).getTitle() : w instanceof Dialog ? ((Dialog) w).getTitle() : "").startsWith(prefix))
               return (found[0] = w) != null;
         return false; });
      return found[0];
   }

   /** The first showing component of class k under c labelled label (any if null). */
   static <T extends Component> T find(Component c, Class<T> k, String label)
   {
      if (k.isInstance(c) && c.isShowing() && (label == null || label.equals(c instanceof Button ?
             ((Button) c).getLabel() : c instanceof AbstractButton ? ((AbstractButton) c).getText() : null)))
         return k.cast(c);
      T t = null;
      if (c instanceof Container)
         for (Component child : ((Container) c).getComponents())
            t = (t != null) ? t : find(child, k, label);
      return t;
   }

   static <T extends Component> T await(Component c, Class<T> k, String label) throws Exception
   {
      await(k.getSimpleName() + " " + label, () -> find(c, k, label) != null);
      return find(c, k, label);
   }

   /** All text of the text components under c. */
   static String text(Component c)
   {
      String s = c instanceof TextComponent ? ((TextComponent) c).getText() + "\n"
         : c instanceof JTextComponent ? ((JTextComponent) c).getText() + "\n" : "";
      if (c instanceof Container)
         for (Component child : ((Container) c).getComponents())
            s += text(child);
      return s;
   }

   static void awaitText(Component c, String s) throws Exception
   {
      await("\"" + s + "\"", () -> text(c).contains(s));
   }

   /** Presses a Swing or AWT button or menu item on the event thread, without waiting. */
   static void press(Object b)
   {
      SwingUtilities.invokeLater(() -> {
         if (b instanceof AbstractButton)
            ((AbstractButton) b).doClick();
         else if (b instanceof MenuItem)
            ((MenuItem) b).dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, ""));
         else
            ((Component) b).dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, ""));
      });
   }

   /** The AWT menu item labelled label in the frame's menu bar. */
   static MenuItem menuItem(Frame f, String label)
   {
      MenuBar mb = f.getMenuBar();
      for (int i = 0; i < mb.getMenuCount(); i++)
         for (int j = 0; j < mb.getMenu(i).getItemCount(); j++)
            if (mb.getMenu(i).getItem(j).getLabel().equals(label))
               return mb.getMenu(i).getItem(j);
      return null;
   }

   /** Types s on the keyboard; \t moves the focus, \n is Enter. */
   static void type(String s) throws Exception
   {
      for (char ch : s.toCharArray())
      {
         int i = "+*".indexOf(ch);
         key(i >= 0 ? KeyEvent.VK_SHIFT : 0, i >= 0 ? "=8".charAt(i) : ch == '\t' ? KeyEvent.VK_TAB
             : ch == '\n' ? KeyEvent.VK_ENTER : KeyEvent.getExtendedKeyCodeForChar(ch));
         Thread.sleep(ch == '\t' ? 500 : 0);
      }
   }

   /** Presses code, with modifier held unless it is 0. */
   static void key(int modifier, int code) throws AWTException
   {
      if (robot == null)
         (robot = new Robot()).setAutoDelay(10);
      if (modifier != 0)
         robot.keyPress(modifier);
      robot.keyPress(code);
      robot.keyRelease(code);
      if (modifier != 0)
         robot.keyRelease(modifier);
   }

   /** A temporary program file, deleted when the tests end. */
   static File tmp(String text) throws Exception
   {
      File f = File.createTempFile("gui", ".calrira");
      f.deleteOnExit();
      Files.writeString(f.toPath(), text);
      return f;
   }
}
