package calrira.function;

import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.InvalidArgumentException;
import calrira.expr.InvalidChildException;
import calrira.numeric.NumericException;

/**
 * This is a subclass that makes it easier to write functions that
 * take two arguments.  It causes doEvaluation to verify that it
 * really has two arguments and invoke the abstract method doFunction
 * with the two (possibly unevaluated) arguments.
 */

public abstract class DoubleArgFunction extends AbstractFunctionDefinition {

	public DoubleArgFunction(final boolean isDeterministic) {
		// Declares the fixed count of two arguments to the superclass.
		super(2, isDeterministic); // Two arguments required
	}

	public Expression doEvaluation(final Environment env, final Expression expr)
		throws EvaluationException, NumericException
	{
		final Expression first;
		final Expression second;

		// A missing argument is reported as InvalidArgumentException against the whole call.
		try {
			first = expr.getChild(0);
			second = expr.getChild(1);
		} catch (InvalidChildException ice) {
			throw new InvalidArgumentException("Bad child", expr);
		}

		// The arguments are passed exactly as found, so they may still be unevaluated.
		return doFunction(env, first, second);
	}

	protected abstract Expression doFunction(final Environment env,
		final Expression first, final Expression second)
		throws EvaluationException, NumericException;
}
