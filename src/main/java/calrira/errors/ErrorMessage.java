package calrira.errors;

/**
 * An object to encapsulate errors and messages.
 *
 */

public class ErrorMessage {
	private String uniqueID;
	private ErrorSeverity severity;
	private ErrorCategory category;
	private String message;

	/**
	 * Stored as given, with no null checks; severity and category are shared references, not
	 * copies.
	 */
	public ErrorMessage(String uniqueID, ErrorSeverity severity, ErrorCategory category, String message) {
		this.uniqueID = uniqueID;
		this.severity = severity;
		this.category = category;
		this.message = message;
	}

    /**
     * @return A unique ID representing the message to address
     */
	public String getUniqueID() {
		return uniqueID;
	}

    /**
     * @return The severity of the error
     */
	public ErrorSeverity getSeverity() {
		return severity;
	}

    /**
     * @return the Category of the error
     */
	public ErrorCategory getCategory() {
		return category;
	}

    /**
     * @return The actual message
     */
	public String getMessage() {
		return message;
	}
}
