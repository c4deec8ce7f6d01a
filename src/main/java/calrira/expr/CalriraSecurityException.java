package calrira.expr;

/**
 *  CalriraSecurityException:
 *
 *  Raised when a Calrira programmer tries to do something that they
 *  are not allowed to do for security reasons.
 */

public class CalriraSecurityException extends EvaluationException {

	/**
	 * Message and offending expression go unchanged to EvaluationException.
	 */
	public CalriraSecurityException(String theMessage, Expression theExpression) {
		super(theMessage, theExpression) ;
	}

} // End of class CalriraSecurityException
