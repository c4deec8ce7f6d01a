package calrira.function;

import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;

/**
 * A helper class for all methods which take a single argument. 
 */
public abstract class SingleArgMethod<T extends Expression> extends AbstractFunctionDefinition {


   public SingleArgMethod(boolean isDeterministic) {
      super(1, isDeterministic);
   }


   /**
    * Calls the method on the object bound to "this" in the environment.
    *
    * @param e the expression containing the arguments
    * @return the value of the function
    * @exception EvaluationException if error during evaluation
    */
   @Override
  public Expression doEvaluation(Environment env, Expression e)
       throws EvaluationException {
      Expression res;

      res = doMethod(env, (T) env.getSymbolDefinition("this", false).getValue(),
            e.getChild(0));

      return res;
   }


   /**
    * @param env the current environment
    * @param e the argument to the function
    */
   protected abstract Expression doMethod(Environment env, T theObject, Expression e)
       throws EvaluationException;


}
