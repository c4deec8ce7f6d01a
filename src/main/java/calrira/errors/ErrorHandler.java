package calrira.errors;

import java.util.Vector;

/**
 * A general error handling class.
 * Each logged message is passed on to all of the registered error loggers.
 */

public class ErrorHandler { 
	private Vector<ErrorLogger> loggers = new Vector<ErrorLogger>(4);

    /**
     * Logs a message.
     * @param uniqueID A unique ID representing the message to address
     * @param severity The severity of the error
     * @param category the Category of the error
     * @param message The message to log
     */
	public void message(String uniqueID, ErrorSeverity severity, ErrorCategory category, String message) {
		ErrorMessage msg = new ErrorMessage(uniqueID, severity, category, message);

		// Holding the lock for the whole dispatch stops loggers being added or removed mid-loop; a
		// slow logger delays every caller.
		synchronized(loggers) {
			int size = loggers.size();

			for (int i=0; i<size; i++) {
				// Loggers receive each message in registration order.
				loggers.elementAt(i).log(msg);
			}
		}
	}

    /** 
     * Adds an error logger to this ErrorHandler's state
     * @param logger the error logger to add
     */
	public void addErrorLogger(ErrorLogger logger) {
		synchronized(loggers) {
			loggers.addElement(logger);
		}
	}

    /**
     * Removes an error logger from this ErrorHandler's state
     * @param logger the error logger to remove
     */
	public void removeErrorLogger(ErrorLogger logger) {
		synchronized(loggers) {
			loggers.removeElement(logger);
		}
		// Runs outside the lock, even if the logger was never registered.
		logger.cleanup();
	}
}
