package calrira.io;

import calrira.expr.Environment;

/**
 * Source of interactive input; the single-value form and the multi-item form share the same
 * null-on-EOF rule.
 */
public interface InputManager {
   // If default value is non-null, it is used ONLY if the user doesn't
   // enter anything.  If it returns null, it means that EOF was encountered
   // instead of a line.  Will not get or return newline in result.
   String input(String message, String defaultValue, Environment env);

   // If it returns null, it means that EOF was encountered before all items
   // were read.
   String[] input(String header, InputItem[] entries, Environment env);
}
