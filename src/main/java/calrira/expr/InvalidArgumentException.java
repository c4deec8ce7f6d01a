package calrira.expr;

/**
 *  InvalidArgumentException:
 *
 *  Raised when an expression function does not get a valid argument.
 *  Substituting for IllegalArgumentException, since we're really
 *  dealing with Calrira expressions.
 */

public class InvalidArgumentException extends EvaluationException {

	/**
	 * The message and the expression holding the bad argument go unchanged to EvaluationException.
	 */
	public InvalidArgumentException(String theMessage, Expression theExpression) {
		super(theMessage, theExpression) ;
	}

} // End of class InvalidArgumentException
