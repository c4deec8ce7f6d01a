package calrira.expr;

import org.apache.oro.text.regex.Pattern;

/**
 * Regexp expression sentinel class.  This is an interface to each of the
 * regular expression types.
 */
public interface RegexpExpression extends Expression
{
   /** A pseudo expression type tag that can be returned from
   getExpressionType(). */
   public String TYPE = "Regexp";

   /** Returns the pre-compiled regular expression */
   public Pattern getPattern();

   /** Returns whether this regexp is a multiple match regexp. */
   public boolean isMultiple();
}
