package calrira.io;

import calrira.expr.Environment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class SystemInputManager implements InputManager {
   public final static SystemInputManager INSTANCE = new SystemInputManager();

   private SystemInputManager() {}

   /**
    * EOF gives null. An empty line gives the default value, or "" when there is none. The prompt
    * and a non-empty default are printed with trailing spaces.
    */
   public String input(String message, String defaultValue, Environment env) {
      String result;
      if ((message != null) && (message.length() > 0))
         env.output(message + " ");
      if ((defaultValue != null) && (defaultValue.length() > 0))
         env.output("[" + defaultValue + "] ");

      String s = getLine();
      if (s == null) {
         result = null;
      } else if (s.length() == 0) {
         if (defaultValue == null) // Allow both null and "" as default.
            result  = "";
         else
            result = defaultValue;
      } else
         result = s;

      return result;
   }

   /**
    * EOF on the first item returns null. EOF on a later item returns the array with that slot and
    * the ones after it left null.
    */
   public String[] input(String header, InputItem[] entries, Environment env) {
      String[] result = null;

      if ((header != null) && (header.length() > 0))
         env.outputln(header);

      int n = entries.length;
      result = new  String[n];
      // Must substantiate each line.
      for (int i = 0; i < n; i++) {
         InputItem item = entries[i];
         String s = input(item.label, item.defaultValue, env);
         if (s == null) {
            if (i == 0) // Edge condition -- if EOF and it's the first time through, count it as no input.
               result = null;
            break;
         }
         result[i] = s;
      }

      return result;
   }

   private static BufferedReader reader = null;

   /**
    * A read error is printed and returns null, so callers treat it like EOF.
    */
   private static synchronized String getLine() {
      String result = null;
      try {
         // Pass no encoding.  Use default locale encoding, etc.
         BufferedReader rd = getBufferedReader(null);
         try {
            result = rd.readLine();
         } catch (IOException e) {
            System.out.println("Error in reading from std input:  " + e);
         }
      } catch (java.io.UnsupportedEncodingException uee) {
         // Shouldn't happen when passing null.
         System.err.println("SystemInputManager.getLine:  got unexpected UnsupportedEncodingException\n  " + uee);
      }
      return result;
   }


   // This should essentially return the buffered reader to any class that
   // needs to buffer System.in, since only one buffered reader should
   // wrap System.in.
   public static synchronized BufferedReader getBufferedReader(String theEncodingType)
    throws UnsupportedEncodingException {
      if (reader == null) {
         if (theEncodingType == null) {
            reader = new BufferedReader(new InputStreamReader(System.in));
         } else {
            reader = new BufferedReader(new InputStreamReader(System.in, theEncodingType));
         }
      }
      return reader;
   }
}
