package calrira.errors;

/**
 * Static front of the one ErrorHandler that the program logs through;
 * by default it prints to standard error.
 */

public class Log {
	private static final ErrorHandler handler = new ErrorHandler();

	static {
		handler.addErrorLogger(new PrintStreamLogger("stderr", System.err));
	}

	public static void message(String uniqueID, ErrorSeverity severity, ErrorCategory category, String message) {
		handler.message(uniqueID, severity, category, message);
	}
}
