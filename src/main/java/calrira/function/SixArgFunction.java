package calrira.function;

import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.InvalidArgumentException;
import calrira.expr.InvalidChildException;

/**
 * A helper class for all functions which take six arguments. 
 */
public abstract class SixArgFunction extends AbstractFunctionDefinition {


   public SixArgFunction(boolean isDeterministic) {
      super(6, isDeterministic);
   }


   /**
    * @param e the expression containing the arguments
    * @return the value of the function
    */
   @Override
  public Expression doEvaluation(Environment env, Expression e)
       throws EvaluationException {
      Expression a;
      Expression b;
      Expression c;
      Expression d;
      Expression f;
      Expression g;
      try {
         a = e.getChild(0);
         b = e.getChild(1);
         c = e.getChild(2);
         d = e.getChild(3);
         f = e.getChild(4);
         g = e.getChild(5);
      } catch (InvalidChildException ice) {
         throw new InvalidArgumentException("Bad child", e);
      }

      return doFunction(env, a, b, c, d, f, g);
   }


   /**
    * @param env the current environment
    * @param a the first argument to the function
    * @param b the second argument
    * @param c the third argument
    * @param d the fourth argument
    * @param f the fifth argument
    * @param g the sixth argument
    */
   protected abstract Expression doFunction(Environment env, Expression a, Expression b,
   Expression c, Expression d, Expression f, Expression g)
       throws EvaluationException;


}
