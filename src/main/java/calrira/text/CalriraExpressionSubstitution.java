/*
 * Acts as an ORO Substitution whose replacement text is a program run once per match.
 * setEnvironment must supply the Environment before matching starts, since binding, parsing,
 * evaluation and error reporting all go through it. For each match, a fresh context frame holding
 * the group bindings is pushed onto that environment, the cached program is evaluated, and the
 * formatted result is appended to the output buffer.
 */
package calrira.text;

import calrira.expr.BasicContextFrame;
import calrira.expr.BasicStringExpression;
import calrira.expr.CannotAssignException;
import calrira.expr.ContextFrame;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.CalriraSecurityException;

import org.apache.oro.text.regex.MatchResult;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternMatcher;
import org.apache.oro.text.regex.PatternMatcherInput;
import org.apache.oro.text.regex.Substitution;

/**
 * Evaluates the replacement text as a Calrira program for each match, with $0, $1, ... bound to the
 * match groups.
 */
public class CalriraExpressionSubstitution implements Substitution {

   private Environment env;
   private String programString;
   private Expression parsedProgram;


   public CalriraExpressionSubstitution(String replText) {
      programString = replText;
      parsedProgram = null;
   }

   public void setEnvironment(Environment env) {
      this.env = env;
   }

   public void appendSubstitution(StringBuffer sb,
                                  MatchResult matchResult,
                                  int substitutionCount,
                                  PatternMatcherInput originalInput,
                                  PatternMatcher matcher,
                                  Pattern pattern) {

      int i = 0;
      int numGroups = matchResult.groups();
      ContextFrame symbolTable = new BasicContextFrame();

      // groups() counts group 0, the whole match. For example, pattern (\w+)=(\d+) on "a=1" gives
      // 3 groups, bound as $0 "a=1", $1 "a" and $2 "1". If a binding fails, the loop stops and
      // later groups stay unbound.
      while (i<numGroups) {
         try {
            symbolTable.setSymbolDefinition("$"+Integer.toString(i),
                  new BasicStringExpression(matchResult.group(i)), env);
            i++;
         } catch (CannotAssignException ce) {
            env.outputln("CalriraSubstitutionExpression: " + ce);
            break;
         } catch (CalriraSecurityException se) {
            env.outputln("CalriraSubstitutionExpression: " + se);
            break;
         }
      }


      try {
         // The program is parsed once, on first use, and reused for every later match. Parse
         // exceptions are reported here and the match gets no replacement text.
         if (parsedProgram == null) {
            parsedProgram = env.eval(programString);
         }
      } catch (Exception e) {
         env.outputln("CalriraExpressionSubstitution: " + e);
         return;
      }


      try {
         // The frame is removed in finally, so the environment's frame stack is restored even when
         // evaluation fails. On failure nothing is appended, so the match contributes no text.
         env.addContextFrame(symbolTable, false);
         Expression result = parsedProgram.evaluate(env);
         sb.append(env.format(result));
      } catch (EvaluationException ee) {
         env.outputln("CalriraExpressionSubstitution: " + ee);
      } finally {
         env.removeContextFrame();
      }
   }
}
