package calrira.numeric;

import calrira.errors.NotRealException;
import calrira.format.FormatOptions;

/**
 * The interface of every number: integers, rationals, floats, complex
 * numbers, intervals and NaN.  The is...() methods tell which kind of number
 * an object is, so that callers can cast it to the class that does the work.
 */
public interface Numeric {
    /**
     * Converts this value to the closest double; throws if it is not a real.
     */
    public double doubleValue() throws NotRealException;

    /**
     * Gets this value as a CalriraFloat, computed to the precision of mc.
     */
    public CalriraFloat getCalriraFloatValue(MathContext mc) throws NotRealException;

    /**
     * Gets this value as an exact rational (or integer) number.
     */
    public CalriraReal getCalriraRationalValue(MathContext mc)
        throws NotRealException, InvalidDenominatorException;

    /**
     * Formats this value with the given options.
     */
    public String toString(FormatOptions fo);

    public boolean isCalriraInteger();
    public boolean isInt();
    public boolean isRational();
    public boolean isFloat();
    public boolean isReal();
    public boolean isComplex();
    public boolean isInterval();

    /**
     * These two make every implementation write down that it has thought
     * about hashCode() and equals(), which numbers used as keys need.
     */
    public void hashCodeDummy();
    public void equalsDummy();
}
