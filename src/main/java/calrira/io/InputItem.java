/*
 * Builds one prompt entry from an expression: a list supplies its first child as the label and its
 * second as the default value, each formatted by the environment, while any other expression
 * becomes the label.
 */
package calrira.io;

import calrira.expr.Environment;
import calrira.expr.Expression;
import calrira.expr.InvalidChildException;
import calrira.expr.ListExpression;

public class InputItem {
   public String label = null;
   public String defaultValue = null;

   public InputItem(Expression e, Environment env) {
      if (e instanceof ListExpression) {
         ListExpression list = (ListExpression) e;
         int n = list.getChildCount();
         // Fields left unset stay null, so an empty list yields no label; an InvalidChildException
         // is swallowed, keeping whatever was set before it.
         try {
            if (n > 0)
                  label = env.format(list.getChild(0));
            if (n > 1)
                  defaultValue = env.format(list.getChild(1));
         } catch (InvalidChildException exc) {}
      } else
         label = env.format(e);
   }
}
