/*
 * Wraps a Perl5 regular expression and optional flag letters as a constant expression node. The
 * constructors compile the pattern through one LRU cache of up to 100 entries, shared by every
 * instance and by the static lookup, and keep the source text and flags as string children. Flag
 * parsing runs during construction: it builds the compile mask and records the 'g' letter, which
 * callers read through isMultiple. Evaluation returns the node itself, and structural matching
 * succeeds only against the same instance.
 */
package calrira.text;

import calrira.expr.BasicStringExpression;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.NonTerminalExpression;
import calrira.expr.RegexpExpression;
import calrira.symbolic.MatchingContext;

import org.apache.oro.text.PatternCacheLRU;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.Perl5Compiler;

public class BasicRegexpExpression extends NonTerminalExpression implements
                   RegexpExpression {

   private static PatternCacheLRU cache = new PatternCacheLRU(100);

   private boolean multiple = false;
   private Pattern pat;

   public BasicRegexpExpression(String regexp) {
      super(1);
      pat = cache.getPattern(regexp, Perl5Compiler.READ_ONLY_MASK);
      appendChild(new BasicStringExpression(regexp));
   }

   public BasicRegexpExpression(String regexp, String flags) {
      super(2);
      // parseModifiers runs before the cached pattern is fetched and also sets multiple. For
      // example, flags "gi" give READ_ONLY_MASK | CASE_INSENSITIVE_MASK with multiple true, while
      // "" gives the same mask as the one-argument constructor.
      pat = cache.getPattern(regexp, parseModifiers(flags));
      appendChild(new BasicStringExpression(regexp));
      appendChild(new BasicStringExpression(flags));
   }

   /**
    * Uses the same cache and the same READ_ONLY_MASK options as the one-argument constructor, but
    * builds no node.
    */
   public static Pattern getPattern(String regexp) {
      return cache.getPattern(regexp, Perl5Compiler.READ_ONLY_MASK);
   }

   public Pattern getPattern() {
      return pat;
   }

   public boolean isMultiple() {
      return multiple;
   }


   public Expression evaluate(Environment env) throws EvaluationException {
      return this;
   }

   public boolean isConstant() {
      return true;
   }

   public boolean structureEquals(Expression ex, MatchingContext context,
                                  Environment env, boolean fuzzyMatch)  {

      // Expressions of our type are unique.
      return (this == ex);
   }

   private int parseModifiers(String modifiers)  {
      int ret = Perl5Compiler.READ_ONLY_MASK;
      int len = modifiers.length();

      for (int i=0; i<len; i++) {
         char c = modifiers.charAt(i);
         switch (c) {

            // g = global = multiple subexpression matches--solely
            // determined by Expression argument.
            case 'g':
               multiple = true;
               break;

            case 'i':  // case insensitivity
               ret |= Perl5Compiler.CASE_INSENSITIVE_MASK;
               break;

            case 'm':  // multiline mode
               ret |= Perl5Compiler.MULTILINE_MASK;
               break;

            case 's':  // single line mode
               ret |= Perl5Compiler.SINGLELINE_MASK;
               break;

            case 'x':  // Extended mode
               ret |= Perl5Compiler.EXTENDED_MASK;
               break;

            default:
               // Unrecognised letters are reported on standard output and otherwise ignored,
               // leaving the mask unchanged. Repeated letters are harmless because OR-ing the same
               // bit twice changes nothing.
               System.out.println("Unknown regex modifier " + c);
         }
      }

      return ret;
   }




   public String getExpressionType() { return "Regexp"; }
}
