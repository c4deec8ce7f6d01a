package calrira.function;

import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.numeric.NumericException;

/**
 * A helper class for all methods which take two arguments. The object the method
 * is called on is the value bound to "this" in the environment.
 */
public abstract class TwoArgMethod<T extends Expression> extends AbstractFunctionDefinition
{
	public TwoArgMethod(boolean isDeterministic)
	{
		// Exactly two arguments; doEvaluation passes children 0 to 1 as param1 to param2.
		super(2, isDeterministic);
	}

	public Expression doEvaluation(Environment env, Expression argument)
		throws EvaluationException, NumericException
	{
		// The cast to T is unchecked, so a subject of the wrong type fails only when passed to the
		// subclass's doMethod.
		@SuppressWarnings("unchecked")
		T subject = (T) env.getSymbolDefinition("this",false).getValue();
		return doMethod(env, subject,
			argument.getChild(0),
			argument.getChild(1));
	}

	protected abstract Expression doMethod(Environment env, T subject, Expression param1, Expression param2)
			throws EvaluationException, NumericException;
}
