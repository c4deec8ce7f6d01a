package calrira.errors;

/**
 * The categories that messages are logged in.
 */

public class Cat {
	public static final ErrorCategory Units = new ErrorCategory("Units");
	public static final ErrorCategory SecurityCode = new ErrorCategory("SecurityCode");
}
