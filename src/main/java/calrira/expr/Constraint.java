package calrira.expr;

/**
 * A Constraint can be applied to a symbol in a declare statement to enforce
 * restrictions on the values that symbol can take.
 */
public interface Constraint {
	/**
	 * Returns a short description of the constraint.  This should begin with
	 * an article (a or an) and contain proper punctuation.  Examples:
	 * <ul>
	 *    <li><code>an ordered pair of reals greater than zero</code></li>
	 *    <li><code>a function which takes a string and generates a real</code></li>
	 * </ul>
	 */
	public String getDescription();
	
	/**
	 * If the specified expression meets the constraint represented by
	 * this object, it will return quietly.  Otherwise, it will throw a ConstraintException
	 * with a useful description of the error.
	 */
	public void checkConstraint( Expression e ) throws ConstraintException;

	/**
	 * Checks the specified expression to see if the constraints represented
	 * by this object (but not parents or ancestors) are met by the expression.
	 * Returns false if they are not met or if any error or exception occurs
	 * when evaluating the expression.
	 */
	public boolean meetsConstraint( Expression e );
}
