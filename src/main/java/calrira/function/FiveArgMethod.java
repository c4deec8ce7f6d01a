package calrira.function;

import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.numeric.NumericException;

/**
 * A helper class for all methods which take five arguments. The object the method
 * is called on is the value bound to "this" in the environment.
 */
public abstract class FiveArgMethod<T extends Expression> extends AbstractFunctionDefinition
{
	public FiveArgMethod(boolean isDeterministic)
	{
		// Exactly five arguments; doEvaluation passes children 0 to 4 as param1 to param5.
		super(5, isDeterministic);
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
			argument.getChild(1),
			argument.getChild(2),
			argument.getChild(3),
			argument.getChild(4));
	}

	protected abstract Expression doMethod(Environment env, T subject,
			Expression param1, Expression param2, Expression param3, Expression param4,
			Expression param5)
			throws EvaluationException, NumericException;
}
