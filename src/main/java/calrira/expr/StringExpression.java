package calrira.expr;

/**
 * An expression that holds a String value.
 */
public interface StringExpression extends Expression {
	/**
	 * Returns the held text, which Truth and the string comparisons read directly.
	 */
	public String getString();
}
