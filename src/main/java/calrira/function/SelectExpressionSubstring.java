/*
 * Filters the strings of an enumeration by whether each one contains a fixed substring, keeping
 * containing strings when selectIfTrue is true and the others when it is false. Each
 * getEnumeration call wraps a new enumeration of the source in a SubstringEnumeration. That inner
 * enumeration skips rejected elements inside getNext and releases the source once it is exhausted.
 * The outer expression always evaluates to itself and matches only itself structurally.
 */
package calrira.function;

import calrira.expr.BasicStringExpression;
import calrira.expr.EnumeratingExpression;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.CalriraEnumeration;
import calrira.expr.InvalidArgumentException;
import calrira.expr.StringExpression;
import calrira.expr.TerminalExpression;
import calrira.symbolic.MatchingContext;
import calrira.text.StringUtils;

/** 
 * The result of 'select' or 'remove' when the second arg is a string.
 * This will use the string as a substring when selecting or removing.
 */
public class SelectExpressionSubstring extends TerminalExpression
   implements EnumeratingExpression<StringExpression> {
   private EnumeratingExpression<StringExpression> enumerator;

   /**
    * Searched for as literal text; no pattern syntax applies.
    */
   private String substring;

   private Expression data;

   /**
    * Chooses the kept side: true keeps strings containing the substring, false keeps strings that
    * lack it.
    */
   boolean selectIfTrue;

   public SelectExpressionSubstring(
      EnumeratingExpression<StringExpression> enumerator, String substring,
      Expression data, boolean selectIfTrue) {
      this.enumerator = enumerator;
      this.substring = substring;
      this.data = data;
      this.selectIfTrue = selectIfTrue;
   }

   @Override
   public CalriraEnumeration<StringExpression> getEnumeration(Environment env)
       throws EvaluationException {
      return new SubstringEnumeration(enumerator.getEnumeration(env));
   }

   @Override
   public SelectExpressionSubstring evaluate(Environment env) {
      // TODO: Run this back through select()?
      return this;
   }

   @Override
   public boolean isConstant() {
      return false;
   }

   @Override
   public boolean structureEquals(Expression b, MatchingContext matchContext,
      Environment env, boolean dereferenceVariables) {
      return (b == this);
   }

   @Override
   public String getExpressionType() {
      return "Enumeration";
   }

   private class SubstringEnumeration implements CalriraEnumeration<StringExpression> {

      private CalriraEnumeration<StringExpression> enumerator;

      public SubstringEnumeration(CalriraEnumeration<StringExpression> enumerator) {
         this.enumerator = enumerator;
      }

      @Override
      public StringExpression getNext(Environment env)
          throws EvaluationException {
         // Null after exhaustion or dispose, so repeated calls return null without touching the
         // released source.
         if (enumerator == null)
            return null;

         while (true) {
            Expression nextChild = enumerator.getNext(env);

            if (nextChild == null) {
               // Cleanup happens here as well as in dispose; dispose afterwards is a no-op because
               // the field is null.
               enumerator.dispose();
               enumerator = null;
               return null;
            }

            if (!(nextChild instanceof StringExpression)) {
               // Any non-string element aborts the walk with an error rather than being dropped.
               throw new InvalidArgumentException(
                  "List element in select[list, enumerator] is not a string: " +
                  env.format(nextChild), nextChild);
            }

            String str = ((StringExpression) nextChild).getString();

            // For example, with substring "x" and selectIfTrue true, "axb" gives index 1, so the
            // test is true and the string is kept. "ab" gives -1, so the test is false and the
            // loop continues.
            if (((StringUtils.indexOf(str, substring, 0) >= 0) == selectIfTrue)) {
               // A new string expression is built from the text, whereas the regex filter returns
               // the source element itself.
               return new BasicStringExpression(str);
            }
         }
      }

      @Override
      public void dispose() {
         if (enumerator != null) {
            enumerator.dispose();
            enumerator = null;
         }
      }
   }
}
