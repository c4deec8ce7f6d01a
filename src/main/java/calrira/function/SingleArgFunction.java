package calrira.function;

import calrira.expr.BasicListExpression;
import calrira.expr.EnumeratingExpression;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.CalriraEnumeration;
import calrira.expr.ListExpression;
import calrira.numeric.NumericException;

/**
 * A helper class for all functions which take a single argument. 
 */
public abstract class SingleArgFunction extends AbstractFunctionDefinition  {


   public SingleArgFunction(boolean isDeterministic) {
      super(1, isDeterministic);
   }


   /**
    * Evaluates the function, mapping it over list elements first if this
    * function is mappable.
    *
    * @param e the expression containing the arguments
    * @return the value of the function
    * @exception EvaluationException if error during evaluation
    * @exception NumericException if error during numeric computation.
    */
   @Override
  public Expression doEvaluation(Environment env, Expression e)
       throws EvaluationException, NumericException {
      Expression res;

      Expression orig = e.getChild(0);

      if (isMappable()) {
         res = tryMapping(orig, env);
         if (res != null)
            return res;
      }

      res = doFunction(env, orig);

      return res;
   }

   /**
    * If not overridden, isMappable defaults to false.
    * @return true if this function can be mapped over lists if the argument is
    * a list. (Defaults to false.)
    */
   public boolean isMappable() {
      return false;
   }

   /**
    * If the argument to this function is a list or enumeration, map over the list
    * elements calling this function, and return the results in a list.
    * @return  the list of results if it is a list, or null if nothing was done.
    */
   protected Expression tryMapping(Expression arg, Environment env)
       throws EvaluationException, NumericException {
      if (arg instanceof ListExpression) {
         BasicListExpression ret;
         ListExpression argList = (ListExpression) arg;
         int numElements = argList.getChildCount();
         ret = new BasicListExpression(numElements);

         for (int i = 0; i < numElements; i++) {
            Expression elem = argList.getChild(i);

            Expression result = doFunction(env, elem);
            ret.appendChild(result);
         }

         return ret;

      } else if (arg instanceof EnumeratingExpression<?>) {
         BasicListExpression ret;
         EnumeratingExpression<?> argEnum = (EnumeratingExpression<?>) arg;

         ret = new BasicListExpression(0);
         CalriraEnumeration<?> enumeration = null;

         try {
            enumeration = argEnum.getEnumeration(env);

            Expression currentElem;
            while ((currentElem = enumeration.getNext(env)) != null) {
               Expression result = doFunction(env, currentElem);
               ret.appendChild(result);
            }
         } finally {
            if (enumeration != null)
               enumeration.dispose();
         }
         return ret;
      }

      return null;
   }

   /**
    * @param env the current environment
    * @param e the argument to the function
    * @exception EvaluationException if an error occurs during evaluation
    * @exception NumericException if an error occurs during numeric computations
    */
   protected abstract Expression doFunction(Environment env, Expression e)
       throws EvaluationException, NumericException;


}
