package calrira.function;

import calrira.expr.BasicStringExpression;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.InvalidArgumentException;
import calrira.expr.InvalidChildException;
import calrira.expr.StringExpression;

/**
 * A helper class for all functions which take a single argument which
 * must be a String.
 */
public abstract class StringFunction extends AbstractFunctionDefinition {


   public StringFunction(boolean isDeterministic) {
      super(1, isDeterministic);
   }


   /**
    * @param e the expression containing the arguments
    * @return the value of the function
    * @exception EvaluationException if error during evaluation
    */
   @Override
  public Expression doEvaluation(Environment env, Expression e)
       throws EvaluationException {
      Expression res;

      Expression orig;
      try {
         orig = e.getChild(0);
      } catch (InvalidChildException ice) {
         // Shouldn't ever happen.
         throw new InvalidArgumentException("Bad child", e);
      }

      if (!(orig instanceof StringExpression)) {
         throw new InvalidArgumentException("String Function: Bad argument: " +
            env.format(orig), orig);
      }

      String s = ((StringExpression) orig).getString();
      String retVal = doFunction(s);
      res = new BasicStringExpression(retVal);

      return res;
   }


   /**
    * @param s the string argument
    */
   protected abstract String doFunction(String s);


}
