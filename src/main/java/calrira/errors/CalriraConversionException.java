package calrira.errors;

/**
 * A value could not be converted to or from what the embedding API asked for.
 */

public class CalriraConversionException extends CalriraException {
	public CalriraConversionException(String msg) {
		super(msg);
	}
}
