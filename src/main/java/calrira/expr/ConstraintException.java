package calrira.expr;

/**
 * A ConstraintException is a subclass of CannotAssignException and
 * is thrown when the expression being assigned does not meet the
 * constraints upon the variable.
 */
public class ConstraintException extends CannotAssignException {
	/**
	 * Extends CannotAssignException, so handlers for failed assignments also catch constraint
	 * failures.
	 */
	public ConstraintException( String description, Expression expr ) {
		super( description, expr );
	}
}
