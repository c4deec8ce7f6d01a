package calrira.gui;

import static org.junit.Assert.fail;

import java.awt.*;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/** Drives the real windows of the tests (run under Xvfb): finds them, presses, types, reads. */
class Gui
{
   private static Robot robot;

   static void await(String what, BooleanSupplier cond) throws Exception
   {
      for (int i = 0; i < 300; i++)
      {
         if (cond.getAsBoolean())
            return;
         Thread.sleep(100);
      }
      fail("timed out waiting for " + what);
   }

   static String title(Window w)
   {
      return w instanceof Frame ? ((Frame) w).getTitle() : w instanceof Dialog ? ((Dialog) w).getTitle() : "";
   }

   /** The showing frame or dialog whose title starts with prefix. */
   static Window window(String prefix) throws Exception
   {
      Window[] found = new Window[1];
      await("window " + prefix, () -> {
         for (Window w : Window.getWindows())
            if (w.isShowing() && title(w).startsWith(prefix))
               return (found[0] = w) != null;
         return false; });
      return found[0];
   }

   /** The first showing component of class k under c whose label or text is label (any if null). */
   static <T extends Component> T find(Component c, Class<T> k, String label)
   {
      if (k.isInstance(c) && c.isShowing() && (label == null || label.equals(label(c))))
         return k.cast(c);
      if (c instanceof Container)
         for (Component child : ((Container) c).getComponents())
         {
            T t = find(child, k, label);
            if (t != null)
               return t;
         }
      return null;
   }

   static <T extends Component> T await(Component c, Class<T> k, String label) throws Exception
   {
      await(k.getSimpleName() + " " + label, () -> find(c, k, label) != null);
      return find(c, k, label);
   }

   private static String label(Component c)
   {
      return c instanceof Button ? ((Button) c).getLabel() : c instanceof AbstractButton ? ((AbstractButton) c).getText() : null;
   }

   /** All text of the text components under c. */
   static String text(Component c)
   {
      StringBuilder sb = new StringBuilder();
      if (c instanceof TextComponent)
         sb.append(((TextComponent) c).getText()).append('\n');
      if (c instanceof JTextComponent)
         sb.append(((JTextComponent) c).getText()).append('\n');
      if (c instanceof Container)
         for (Component child : ((Container) c).getComponents())
            sb.append(text(child));
      return sb.toString();
   }

   static void awaitText(Component c, String s) throws Exception
   {
      await("\"" + s + "\" in " + c.getName(), () -> text(c).contains(s));
   }

   /** Presses a button (Swing or AWT) or menu item (Swing or AWT) on the event thread, without waiting. */
   static void press(Object b)
   {
      SwingUtilities.invokeLater(() -> {
         if (b instanceof AbstractButton)
            ((AbstractButton) b).doClick();
         else if (b instanceof MenuItem)
            ((MenuItem) b).dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, ((MenuItem) b).getLabel()));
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

   /** Types s with the keyboard; \t moves focus, \n is Enter. */
   static void type(String s) throws Exception
   {
      for (char ch : s.toCharArray())
      {
         int i = "+*()>".indexOf(ch);
         int code = i >= 0 ? "=890.".charAt(i) : ch == '\t' ? KeyEvent.VK_TAB : ch == '\n' ? KeyEvent.VK_ENTER : KeyEvent.getExtendedKeyCodeForChar(ch);
         key(i >= 0 ? KeyEvent.VK_SHIFT : 0, code);
         if (ch == '\t')
            Thread.sleep(500);
      }
   }

   /** Presses code, with modifier held unless it is 0. */
   static void key(int modifier, int code) throws AWTException
   {
      if (robot == null)
      {
         robot = new Robot();
         robot.setAutoDelay(10);
      }
      if (modifier != 0)
         robot.keyPress(modifier);
      robot.keyPress(code);
      robot.keyRelease(code);
      if (modifier != 0)
         robot.keyRelease(modifier);
   }

   static void closeAll()
   {
      for (Window w : Window.getWindows())
         w.dispose();
   }
}
