package calrira.function;

import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.InvalidArgumentException;
import calrira.expr.InvalidChildException;
import calrira.numeric.NumericException;

/** This handles a function which takes exactly three arguments.
 */

public abstract class TripleArgFunction extends AbstractFunctionDefinition 
{
	/**
	 * Declares exactly three arguments to the superclass.
	 */
	public TripleArgFunction(boolean isDeterministic)
	{
		super(3, isDeterministic);
	}


	/** Does the actual calculation.
	 */
	public Expression doEvaluation(Environment env, Expression expr)
	throws EvaluationException, NumericException
	{
		Expression child0;
		Expression child1;
		Expression child2;

		try
		{
			// Any missing child is reported against the whole call.
			child0 = expr.getChild(0);
			child1 = expr.getChild(1);
			child2 = expr.getChild(2);
		} catch (InvalidChildException e)
		{
			throw new InvalidArgumentException("Bad child", expr);
		}
		
		// Children are handed over in order, without any further checking here.
		return doFunction(env, child0, child1, child2);
	}

	/** This subclass function needs to return the evaluated function.
	 */
	protected abstract Expression doFunction(Environment env,
			Expression child0, Expression child1, Expression child2)
	throws EvaluationException, NumericException;


}
