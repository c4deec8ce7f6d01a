package calrira.errors;

import calrira.numeric.NumericException;

/**
 * Something was attempted on one or more numbers that
 * are not real but were expected to be real.
 * 
 */

public class NotRealException extends NumericException {
	/**
	 * Shared instance; its stack trace is recorded once at class initialization, not at each
	 * throw.
	 */
	public static final NotRealException INSTANCE = new NotRealException("Arguments were not real.");
	
	public NotRealException(String msg) {
		super(msg);
	}
}
