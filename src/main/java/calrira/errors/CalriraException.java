package calrira.errors;

/**
 * Root of the checked exceptions that the interpreter raises.
 */

public class CalriraException extends Exception {
	public CalriraException(String msg) {
		super(msg);
	}
}
