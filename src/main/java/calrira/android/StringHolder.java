package calrira.android;

/**
 * A class to hold a single String object.  This is intended to be used
 * as a mutable object to escape the bounds of an enclosing scope that repeatedly
 * runs a handler with parameters.
 *
 */

public class StringHolder {
	/**
	 * Null until a handler stores a value; VoiceRecognizer also stores null when recognition is
	 * cancelled or finds nothing.
	 */
	public String value = null;
}
