/*
 * Sends all output straight to standard output through one shared instance, and hands out
 * System.out itself as the raw stream.
 */
package calrira.io;

import java.io.OutputStream;

public class SystemOutputManager implements OutputManager {
   public final static SystemOutputManager INSTANCE = new SystemOutputManager();
   private SystemOutputManager() {}

   public void output(String message) {
      System.out.print(message);
   }

   public void outputln(String message) {
      System.out.println(message);
   }

   public OutputStream getRawOutputStream() {
      return System.out;
   }
}
