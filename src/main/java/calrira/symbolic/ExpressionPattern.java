package calrira.symbolic;

public interface ExpressionPattern {

	/**
	 * Only the relative order matters: a literal (1000) beats a constrained type pattern (500),
	 * which beats a wildcard (30).
	 */
	public static final int SPECIFICITY_ANYTHING = 30;
	public static final int SPECIFICITY_CONSTRAINED_PATTERN = 500;
	public static final int SPECIFICITY_LITERAL = 1000;

	/**
	 * Returns a string name for this pattern, or null if it has none.
	 */
	public abstract String getName();

	/**
	 * Returns the relative specificity of this pattern.  Larger means more specific.
	 * We return:
	 *   1000:  Literal expressions
	 *    500:  Type patterns which constrain their type
	 *     30:  AnythingPattern
	 */
	public abstract int getSpecificity();

}
