package calrira.function;

import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.numeric.NumericException;

/**
 * A helper class for all methods which take no arguments. The object the method
 * is called on is the value bound to "this" in the environment.
 */
public abstract class ZeroArgMethod<T extends Expression> extends AbstractFunctionDefinition
{
	public ZeroArgMethod(boolean isDeterministic)
	{
		// No arguments; doEvaluation passes only the object bound to "this".
		super(0, isDeterministic);
	}

	public Expression doEvaluation(Environment env, Expression argument)
		throws EvaluationException, NumericException
	{
		// The cast to T is unchecked, so a subject of the wrong type fails only when passed to the
		// subclass's doMethod.
		@SuppressWarnings("unchecked")
		T subject = (T) env.getSymbolDefinition("this",false).getValue();
		return doMethod(env, subject);
	}

	protected abstract Expression doMethod(Environment env, T subject)
			throws EvaluationException, NumericException;
}
