package calrira.errors;

import calrira.expr.Environment;
import calrira.expr.Expression;
import calrira.numeric.Numeric;
import calrira.numeric.NumericException;

/**
 * A variable was the wrong type when you tried to get/set it.
 * 
 */

public class UnexpectedTypeException extends CalriraConversionException {

	/**
	 * A variable was the wrong type when you tried to get it.
	 * 
	 * @param varName The name of the variable we were actually trying to get
	 * @param expected The thing we expected the variable to be 
	 * @param actual The actual object in the variable
	 * @param e The Environment to use to print the object
	 */
	public UnexpectedTypeException(String varName, String expected, Expression actual, Environment e) {
		// The value is rendered through the environment's format, so it reads as it would in
		// output; a null e throws while building the message.
		super("When trying to get variable " + varName + " as " + expected + ", actual value was " + e.format(actual));
	}

	/**
	 * A numeric exception occurred when trying to set a variable.
	 * 
	 * @param varName The name of the variable we were actually trying to set
	 * @param numer The number we were trying to set
	 * @param unitName The unit we were trying to set
	 * @param e The numeric exception that occurred
	 */
	public UnexpectedTypeException(String varName, Numeric numer, String unitName, NumericException e) {
		// A null numer throws here; only the cause's text is kept, on a new indented line, and the
		// exception itself is not chained.
		super("Got a numeric exception when trying to set variable " + varName + " to " + numer.toString() +
			  " using unit " + unitName + ":\n " + e.getMessage());
	}
}
