/*
 * Filters the strings of an enumeration by whether a regular expression matches somewhere in each
 * one. When selectIfTrue is true it keeps matches, and when false it keeps non-matches. The outer
 * expression holds the source and the pattern. Each getEnumeration call wraps a new enumeration of
 * the source in an inner RegexEnumeration, which pulls elements lazily in getNext and disposes the
 * source as soon as it runs out.
 */
package calrira.function;

import calrira.expr.EnumeratingExpression;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.CalriraEnumeration;
import calrira.expr.InvalidArgumentException;
import calrira.expr.RegexpExpression;
import calrira.expr.StringExpression;
import calrira.expr.TerminalExpression;
import calrira.symbolic.MatchingContext;

import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.Perl5Matcher;

/**
 * The result of 'select' or 'remove' when the second arg is a regex. 
 */
public class SelectExpressionRegex extends TerminalExpression
   implements EnumeratingExpression<StringExpression> {
   /**
    * Source of candidate elements; getEnumeration asks it for a new enumeration on every call and
    * wraps that one.
    */
   private EnumeratingExpression<StringExpression> enumerator;

   private RegexpExpression re;

   private Expression data;

   /**
    * Chooses the kept side: true keeps strings the pattern matches, false keeps strings it does
    * not match.
    */
   boolean selectIfTrue;

   public SelectExpressionRegex(
      EnumeratingExpression<StringExpression> enumerator, RegexpExpression re,
      Expression data, boolean selectIfTrue) {
      this.enumerator = enumerator;
      this.re = re;
      this.data = data;
      this.selectIfTrue = selectIfTrue;
   }

   @Override
   public CalriraEnumeration<StringExpression> getEnumeration(Environment env)
       throws EvaluationException {
      return new RegexEnumeration(enumerator.getEnumeration(env));
   }

   @Override
   public SelectExpressionRegex evaluate(Environment env) {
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
      // Identity only, so two filters over the same source and pattern still compare unequal.
      return (b == this);
   }

   @Override
   public String getExpressionType() {
      return "Enumeration";
   }

   private class RegexEnumeration
      implements
         CalriraEnumeration<StringExpression> {

      private CalriraEnumeration<StringExpression> enumerator;

      private Pattern pat;

      private Perl5Matcher matcher;

      public RegexEnumeration(CalriraEnumeration<StringExpression> enumerator) {
         this.enumerator = enumerator;
         pat = re.getPattern();
         // The matcher is created for each enumeration rather than held by the outer expression.
         matcher = new Perl5Matcher();
      }

      @Override
      public StringExpression getNext(Environment env)
          throws EvaluationException {
         // Null after exhaustion or dispose, so later calls keep returning null without touching
         // the released source.
         if (enumerator == null)
            return null;

         while (true) {
            Expression nextChild = enumerator.getNext(env);

            if (nextChild == null) {
               // Releases the source as soon as it is exhausted, so a caller that stops at null
               // gets cleanup anyway; a later dispose then does nothing.
               enumerator.dispose();
               enumerator = null;
               return null;
            }

            if (!(nextChild instanceof StringExpression)) {
               // A non-string element ends the walk with an error instead of being skipped.
               throw new InvalidArgumentException(
                  "List element in select[list, enumerator] is not a string: " +
                  env.format(nextChild), nextChild);
            }

            String str = ((StringExpression) nextChild).getString();

            // contains searches for a match anywhere in the string, not across the whole string.
            // For example, with pattern b and selectIfTrue false, "abc" matches, true is not equal
            // to false, and the loop moves on to the next element.
            if (matcher.contains(str, pat) == selectIfTrue) {
               // The source element object itself is handed back, not a copy.
               return (StringExpression) nextChild;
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
