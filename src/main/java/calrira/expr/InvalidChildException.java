package calrira.expr;

/**
 *  InvalidChildException:
 *
 *  Raised when an attempt to modify a child in an expression fails.
 *
 *  This is not meant to indicate a permissions/access problem, which
 *  is reported with a CannotAssignException.
 */

public class InvalidChildException extends EvaluationException {

	/**
	 * The message and the expression whose child change failed go unchanged to
	 * EvaluationException.
	 */
	public InvalidChildException(String theMessage, Expression theExpression) {
		super(theMessage, theExpression) ;
	}

} // End of class InvalidChildException
