package calrira.errors;

/**
 *
 * An object to encapsulate the severity of an error or message.
 *
 * Contains the name and the integer value of the severity.
 */

public class ErrorSeverity {
	private String name;
	/**
	 * No range is enforced; what the number means and how it orders is left to callers.
	 */
	private int severity;

	public ErrorSeverity(String name, int severity) {
		this.name = name;
		this.severity = severity;
	}

    /** 
     * @return the severity integer
     */
	public int getIntValue() {
		return severity;
	}

    /**
     * @return the name
     */
	public String getName() {
		return name;
	}
}
