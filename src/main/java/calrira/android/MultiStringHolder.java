package calrira.android;

/**
 * A class to hold multiple String[] array objects.  This is intended to be used
 * as a mutable object to escape the bounds of an enclosing scope that repeatedly
 * runs a handler with parameters.
 *
 */

public class MultiStringHolder {
	/**
	 * Stays null until a handler stores a result; callers must check for that.
	 */
	public String[] values = null;
}
