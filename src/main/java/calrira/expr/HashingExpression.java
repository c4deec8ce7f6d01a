package calrira.expr;

/**
 *  A special-purpose interface for hashable expression objects that
 *  implement the hashCode and equals methods to make them comparable
 *  for equality when used as hash keys.
 */

public interface HashingExpression extends Expression {
	/**
	 * Redeclaring these does not force an override, since Object already supplies both; the marker
	 * method below is what signals it.
	 */
	public int hashCode();
	public boolean equals(Object o);
	
	// Marker method showing that hashCode and equals are overridden.
	public void iHaveOverriddenHashCodeAndEqualsDummyMethod();
}
