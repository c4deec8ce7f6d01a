package calrira.expr;

/**
 * Superclass for expressions that have no children.
 */

public abstract class TerminalExpression implements Expression {

	/**
	 * Returns the number of children that this Expression has.
	 * 
	 * @return The number of children that this Expression has.
	 */

	public final int getChildCount() {
		// Final, so no subclass can report children; getChild agrees by throwing for every index.
		return 0;
	}

	/**
	 * Returns the <i>n</i>th child of this TerminalExpression; always throws an
	 * InvalidChildException.
	 * 
	 * @param n
	 *            The zero-based index of the child to return.
	 * 
	 * @return The requested child
	 * 
	 * @throws InvalidChildException
	 *             Always thrown as this has no children.
	 */

	public Expression getChild(int n) throws InvalidChildException {
		// Throws for every n, negatives included.
		throw new InvalidChildException("Terminal expression never has children", this);
	}

}
