package calrira.errors;

/**
 * The severities that messages are logged with.
 */

public class Sev {
	public static final ErrorSeverity WARNING = new ErrorSeverity("warning", 1);
	public static final ErrorSeverity UNRECOVERABLE_ERROR = new ErrorSeverity("unrecoverable error", 3);
}
