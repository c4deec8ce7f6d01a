package calrira.errors;

import calrira.numeric.NumericException;

/**
 * Something was attempted on values that
 * can't be compared.
 * 
 */

public class NotComparableException extends NumericException {

	/**
	 * The message is passed on unchanged, with no header added.
	 */
	public NotComparableException(String msg) {
		super(msg);
	}

}
