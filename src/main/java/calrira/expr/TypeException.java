package calrira.expr;

/**
 * An exception that occurs during evaluation when there is type mismatch.
 */
public class TypeException extends EvaluationException {

	/**
	 * Constructs the exception from the given message and Expression.
	 * 
	 * @param msg
	 *            The message describing the exception condition.
	 * @param e
	 *            The offending expression.
	 */
	public TypeException(String msg, Expression e) {
		// Message and offending expression pass unchanged to EvaluationException.
		super(msg, e);
	}
}
