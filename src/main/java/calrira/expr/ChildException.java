package calrira.expr;

/**
*  Evaluation exception relating to a child expression.
*/

public class ChildException extends EvaluationException
{
	public ChildException(String message, Expression causeExpression) {
		// The message and the offending child expression are both kept.
		super(message, causeExpression);
	}
} /* end ChildException */
