package calrira.expr;

/**
 * Base interface for statement list classes, which reperesent a list of
 * consecutive expressions to evaluate.
 * 
 * Any subclasses represent optimized ways of representing a collection of
 * Statements.
 * 
 * @see calrira.expr.StatementList
 */

public interface Statements extends Expression {

	/**
	 * The String constant denoting this type of expression.
	 */
	public static final String TYPE = "Statements";
}
