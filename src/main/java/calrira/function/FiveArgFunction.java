/*
 * Fetches the five arguments of a function call and hands them on: doEvaluation reads children 0
 * to 4 of the call expression and passes them, with the environment, to the abstract doFunction
 * that each subclass supplies.
 */
package calrira.function;

import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.InvalidArgumentException;
import calrira.expr.InvalidChildException;

/** This handles a function which takes exactly five arguments.
 */

public abstract class FiveArgFunction extends AbstractFunctionDefinition 
{
	public FiveArgFunction(boolean isDeterministic)
	{
		super(5, isDeterministic);
	}


	/** Does the actual calculation.
	 */
	public Expression doEvaluation(Environment env, Expression expr)
	throws EvaluationException
	{
		Expression child0;
		Expression child1;
		Expression child2;
		Expression child3;
		Expression child4;

		try
		{
			child0 = expr.getChild(0);
			child1 = expr.getChild(1);
			child2 = expr.getChild(2);
			child3 = expr.getChild(3);
			child4 = expr.getChild(4);
		} catch (InvalidChildException e)
		{
			// If any of the five fetches fails, the InvalidChildException is replaced by an
			// InvalidArgumentException attached to the whole call expression, and doFunction is
			// not called.
			throw new InvalidArgumentException("Bad child", expr);
		}
		
		return doFunction(env, child0, child1, child2, child3, child4);
	}

	/** This subclass function needs to return the evaluated function.
	 */
	protected abstract Expression doFunction(Environment env,
			Expression child0, Expression child1, Expression child2,
			Expression child3, Expression child4) 
	throws EvaluationException;


}
