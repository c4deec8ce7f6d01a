package calrira.errors;

/**
 * Used to categorize errors.  For example, one can have categories such
 * as "user error," "fatal error," etc.
 */

public class ErrorCategory {
	private String name;

	public ErrorCategory(String name) {
		this.name = name;
	}

	/**
	 * Determines whether this category implies category c.
	 */
	public boolean implies(ErrorCategory c) {
		// equals is not overridden, so this is Object identity and a category implies only itself.
		return equals(c);
	}

    /**
     * @return The name of this error category
     */
	public String getName() {
		return name;
	}
}
