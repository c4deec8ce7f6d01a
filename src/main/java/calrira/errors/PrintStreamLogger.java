package calrira.errors;

import java.io.PrintStream;

/**
 * An implementation of an {@link ErrorLogger} that forwards it to a
 * print stream.
 */

public class PrintStreamLogger implements ErrorLogger {
	private String name;
	private PrintStream stream;

    /**
     * Constructs an error logger from its name and the
     * stream that it pipes error messages to.
     */
	public PrintStreamLogger(String name, PrintStream stream) {
		this.name = name;
		this.stream = stream;
	}

    /**
     * Logs a message.
     * @param message The message to log
     */
	@Override
	public void log(ErrorMessage message) { 
		// Only severity name and text are printed; uniqueID and category are dropped. Severity
		// "warning" with message "bad unit" prints "warning: bad unit".
		stream.println(message.getSeverity().getName() + ": " + message.getMessage());
	}

    /**
     * Returns the name of this error logger.
     */
	@Override
	public String getName() {
		return name;
	}

    /**
     * Cleans up the error logger.
     * Does nothing; the print stream is not closed here.
     */
	@Override
	public void cleanup() {
	}
}
