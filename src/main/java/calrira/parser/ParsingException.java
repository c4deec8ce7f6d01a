package calrira.parser;

import calrira.errors.CalriraException;

/**
 * An abstract class for exceptions thrown during the parsing process, used to
 * allow identifying these exceptions when they occur with a single catch statement.
 */
public abstract class ParsingException extends CalriraException {
	public ParsingException(String message) {
		super(message);
	}
}
