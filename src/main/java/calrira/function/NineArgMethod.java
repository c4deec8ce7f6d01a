/*
 * Base for methods of nine parameters that are called on an object. doEvaluation takes the
 * receiver from the "this" symbol in the environment and passes the first nine children of the
 * argument to doMethod.
 */
package calrira.function;

import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;

public abstract class NineArgMethod<T extends Expression> extends AbstractFunctionDefinition
{
	public NineArgMethod(boolean isDeterministic)
	{
		super(9,isDeterministic);
	}

	public Expression doEvaluation(Environment env, Expression argument)
		throws EvaluationException
	{
		// The cast is unchecked, so a value of the wrong type in "this" shows up only where the
		// subclass uses it as T.
		@SuppressWarnings("unchecked")
		T subject = (T) env.getSymbolDefinition("this",false).getValue();
		return doMethod(env, subject, 
			argument.getChild(0),
			argument.getChild(1),
			argument.getChild(2),
			argument.getChild(3),
			argument.getChild(4),
			argument.getChild(5),
			argument.getChild(6),
			argument.getChild(7),
			argument.getChild(8));
	}

	protected abstract Expression doMethod(Environment env, T subject,
			Expression param1, Expression param2, Expression param3, Expression param4, Expression param5,
			Expression param6, Expression param7, Expression param8, Expression param9)
			throws EvaluationException;
}
