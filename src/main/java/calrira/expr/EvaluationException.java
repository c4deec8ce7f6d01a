package calrira.expr;

import calrira.errors.CalriraException;

/**
 * An exception which is thrown when an expression cannot be evaluated.
 *
 */

public abstract class EvaluationException extends CalriraException {
	/**
	 * Stored as given, so null when the thrower supplied no expression.
	 */
	private Expression expression;
	
	public EvaluationException(String message, Expression fromExpression) {
		super(message);
		
		this.expression = fromExpression;
	}

	public Expression getExpression() {
		return expression;
	}
}
