package calrira.function;

import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.numeric.NumericException;

/**
 * This is a subclass that makes it easier to write functions that
 * take no arguments.  doEvaluation invokes the abstract method
 * doFunction with only the environment.
 */

public abstract class ZeroArgFunction extends AbstractFunctionDefinition {

	public ZeroArgFunction(final boolean isDeterministic) {
		// Declares the fixed count of zero arguments to the superclass.
		super(0, isDeterministic);
	}

	public Expression doEvaluation(final Environment env, final Expression expr)
		throws EvaluationException, NumericException
	{
		// There are no arguments to fetch, so the argument list is ignored.
		return doFunction(env);
	}

	protected abstract Expression doFunction(final Environment env)
		throws EvaluationException, NumericException;
}
