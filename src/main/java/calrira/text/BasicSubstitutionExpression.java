/*
 * Holds a Perl5 search pattern, its replacement and optional flags as a constant expression node
 * for substitution. Construction compiles the pattern through an LRU cache of up to 100 entries
 * shared by all instances of this class. It parses the flags into a compile mask, a substitution
 * count and an expression-replacement switch, then picks the Substitution object: a
 * Perl5Substitution for literal replacement text, or a CalriraExpressionSubstitution when the 'e'
 * flag is present. Callers read the results through the getters; evaluate returns the node itself,
 * and structural matching holds only for the same instance.
 */
package calrira.text;

import calrira.expr.BasicStringExpression;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.NonTerminalExpression;
import calrira.expr.SubstitutionExpression;
import calrira.symbolic.MatchingContext;

import org.apache.oro.text.PatternCacheLRU;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Substitution;
import org.apache.oro.text.regex.Substitution;

public class BasicSubstitutionExpression extends NonTerminalExpression implements
                   SubstitutionExpression {

   private static PatternCacheLRU cache = new PatternCacheLRU(100);

   private int numsubs;
   private boolean rightExpression;
   private Pattern pat;
   private Substitution sub;

   public BasicSubstitutionExpression(String regexp, String replacement) {
      super(2);
      appendChild(new BasicStringExpression(regexp));
      appendChild(new BasicStringExpression(replacement));
      // One substitution by default; only the constructor with flags can change this, to -1,
      // through 'g'.
      numsubs = 1;
      rightExpression = false;
      pat = cache.getPattern(regexp, Perl5Compiler.READ_ONLY_MASK);
      sub = new Perl5Substitution(replacement);
   }

   public BasicSubstitutionExpression(String regexp, String replacement,
                                      String flags) {
      super(3);
      appendChild(new BasicStringExpression(regexp));
      appendChild(new BasicStringExpression(replacement));
      appendChild(new BasicStringExpression(flags));
      // These defaults must be set before parseModifiers runs on the next lines, because it
      // overwrites them for 'e' and 'g'; setting them after the call would discard those flags.
      numsubs = 1;
      rightExpression = false;
      pat = cache.getPattern(regexp, parseModifiers(flags));
      // Checked after parseModifiers, so an 'e' flag selects evaluation of the replacement as a
      // Calrira expression.
      if (rightExpression) {
         sub = new CalriraExpressionSubstitution(replacement);
      } else {
         sub = new Perl5Substitution(replacement);
      }

   }

   public Pattern getPattern() {
      return pat;
   }

   /**
    * Returns the single Substitution built at construction. For the 'e' flag it is a
    * CalriraExpressionSubstitution, whose environment must be set before a substitution runs.
    */
   public Substitution getSubstitution() {
      return sub;
   }

   public int getNumSubs() {
      return numsubs;
   }


   public Expression evaluate(Environment env) throws EvaluationException {
      return this;
   }

   public boolean isConstant() {
      return true;
   }


   private int parseModifiers(String modifiers)  {
      int ret = Perl5Compiler.READ_ONLY_MASK;
      int len = modifiers.length();

      for (int i=0; i<len; i++) {
         char c = modifiers.charAt(i);
         switch (c) {

            case 'e':  // Result interpreted as Calrira Expression
               rightExpression = true;
               break;

            case 'g':
               // -1 is the value ORO's Util.SUBSTITUTE_ALL uses to request replacement of every
               // match. For example, flags "ge" give numsubs -1 and rightExpression true.
               numsubs = -1;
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
               System.out.println("Unknown regex modifier '" + c + "'");
         }
      }

      return ret;
   }



   public boolean structureEquals(Expression ex, MatchingContext context,
                                  Environment env, boolean fuzzyMatch)  {
      // Expressions of our type are unique.
      return (this == ex);
   }

   public boolean isRightExpression() {
      return rightExpression;
   }

   public String getExpressionType() { return "Substitution"; }
}
