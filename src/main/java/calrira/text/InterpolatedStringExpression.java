/*
 * Represents a string literal that may contain interpolated expressions. create returns this node
 * only when StringInterpolator reports that the text needs interpolation, and a plain string
 * expression otherwise. Each evaluation interpolates the stored text against the current
 * environment into a new string expression, which is why the node is not constant.
 */
package calrira.text;

import calrira.expr.BasicStringExpression;
import calrira.expr.Environment;
import calrira.expr.Expression;
import calrira.expr.TerminalExpression;
import calrira.symbolic.MatchingContext;

/** This represents a String that needs to have expressions interpolated. */

public class InterpolatedStringExpression extends TerminalExpression {

   public final static String TYPE = "InterpolatedString";
   private String preString;

   private InterpolatedStringExpression(String preString) {
      this.preString = preString;
   }

   public static Expression create(String s) {
      if (StringInterpolator.requiresInterpolation(s)) {
         return new InterpolatedStringExpression(s);
      } else {
         return new BasicStringExpression(s);
      }
   }

   /** Return the string with expressions interpolated. */
   public Expression evaluate(Environment env) {
      return new BasicStringExpression(StringInterpolator.interpolate(preString, env));
   }

   public boolean isConstant() { return false; }


   public boolean structureEquals(Expression ex,
                                  MatchingContext mc, 
                                  Environment env, boolean fuzzyMatch) {

      return (this == ex) || ((ex instanceof InterpolatedStringExpression) && ((InterpolatedStringExpression)ex).preString.equals(preString));
   }

   public String getExpressionType() { return TYPE; }

   /**
    * Returns the raw text wrapped in double quotes, so abc becomes "abc".
    */
   public String getPreString() { return "\"" + preString + "\""; }
}
