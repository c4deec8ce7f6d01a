package calrira.expr;

/**
 *  ListExpression:
 *
 *  An interface that defines a list of objects (ie, an array).
 */

public interface ListExpression<T extends Expression> extends HashingExpression, EnumeratingExpression {

	/**
	 * Lists are hashable and enumerable through the extended interfaces; this names their
	 * expression type.
	 */
	public final static String TYPE = "array" ;

	/**
	 *  Set the given child to the given element, throwing a
	 *  CannotAssignException on failure.
	 */
	void setChild(int index, T theValue, Environment env)
	throws CannotAssignException ;

}
