package calrira.errors;

/**
 * A variable was to be set or read in a unit that is not defined.
 */

public class UnknownUnitException extends CalriraConversionException {
	public UnknownUnitException(String variable, String unit) {
		super("When using variable " + variable + ", the unit " + unit + " was not known.");
	}
}
