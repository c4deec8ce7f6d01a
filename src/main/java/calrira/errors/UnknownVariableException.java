package calrira.errors;

/**
 * A variable that was asked for is not defined.
 */

public class UnknownVariableException extends CalriraConversionException {
	public UnknownVariableException(String variable) {
		super("The variable " + variable + " was not defined.");
	}
}
