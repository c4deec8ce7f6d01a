package calrira.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.lang.reflect.Method;

public class GUIUtils
{
   /**
    * Calls setLocationByPlatform(true) on the given window via reflection,
    * which tells the window to take the window manager's default position.
    * Failures are silently ignored.
    */
   public static void setLocationByPlatform(Object window)
   { 
      try {
         // getMethod finds public methods only, including inherited ones.
         Method m = window.getClass().getMethod("setLocationByPlatform", 
                                                new Class[] {Boolean.TYPE});
        
         m.invoke(window, new Object[] { Boolean.TRUE });
      } catch (Exception e) {
         // Method unavailable; just ignore.
      }
   }

   /**
    * This uses reflection to call setPreferredSize on the Components passed to it.
    * Failures are silently ignored.
    */
   public static void setPreferredSize(Component component, Dimension size)
   {
      // Same reflective lookup as above. A component without a public setPreferredSize(Dimension)
      // is left unchanged.
      try {
         Method m = component.getClass().getMethod("setPreferredSize",
            new Class[] {Dimension.class});

         m.invoke(component, new Object[]{size});
      } catch (Exception e) {
         // Method unavailable; just ignore.
      }
   }

}
