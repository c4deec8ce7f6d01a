package calrira.errors;

/**
 * An interface defining a way of logging errors.
 *
 */

public interface ErrorLogger {

    /**
     * Logs a message
     * @param message the message to log (constructed with the required information)
     */
	public void log(ErrorMessage message);

    /**
     * Returns the name of this error logger
     */
	public String getName();
	
    /**
     * Cleans up this error logger
     */
	public void cleanup();
}
