package calrira.symbolic;

import calrira.errors.NotComparableException;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.InvalidArgumentException;
import calrira.expr.ThreeWayComparison;
import calrira.function.Orderer;
import calrira.numeric.OverlapException;

/**
 * Orders the [name, score] pairs made by SymbolicUtils.getSymbolsByComplexity:
 * by ascending score, and pairs with the same score by name.
 */
public class SymbolComplexityOrderer implements Orderer {

   /**
    * The shared instance.  The orderer is stateless.
    */
   public static final SymbolComplexityOrderer INSTANCE = new SymbolComplexityOrderer();

   private SymbolComplexityOrderer() {
   }

   public int compare(Expression a, Expression b, Environment env, Expression data)
      throws EvaluationException {
      try {
         int c = ThreeWayComparison.compare(a.getChild(1), b.getChild(1), env);
         if (c != 0)
            return c;
         return ThreeWayComparison.compare(a.getChild(0), b.getChild(0), env);
      } catch (NotComparableException nce) {
         throw new InvalidArgumentException("SymbolComplexityOrderer: " + nce.getMessage(), a);
      } catch (OverlapException oe) {
         throw new InvalidArgumentException("SymbolComplexityOrderer: " + oe.getMessage(), a);
      }
   }
}
