package calrira.errors;

import calrira.numeric.NumericException;

/**
 * Something was attempted on one or more numbers that
 * are not integers but were expected to be integers.
 * 
 */

public class NotAnIntegerException extends NumericException {
	/**
	 * Shared instance; its stack trace is recorded once at class initialization, not at each
	 * throw.
	 */
	public static final NotAnIntegerException INSTANCE = new NotAnIntegerException("Arguments were not integers.");
	
	public NotAnIntegerException(String msg) {
		super(msg);
	}
}
