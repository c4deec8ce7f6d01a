/*
 * Wraps a CalriraBigDecimal as an inexact real value and formats it for display. The constructors
 * convert their input into a new CalriraBigDecimal, except the CalriraBigDecimal one, which keeps
 * the given object. toString formats the decimal and trims trailing fractional zeros, and round
 * rescales it under a MathContext.
 */
package calrira.numeric;

import calrira.format.FormatOptions;

import java.math.BigInteger;

/** A real number stored as a CalriraBigDecimal.  Multiple floats created
    with the same value are not reused. */

public final class CalriraFloat
       implements CalriraReal {

    public final static CalriraFloat ZERO = new CalriraFloat(CalriraBigDecimal.ZERO);
    public final static CalriraFloat ONE = new CalriraFloat(CalriraBigDecimal.ONE);
    public final static CalriraFloat TEN = new CalriraFloat(CalriraBigDecimal.TEN);

    private CalriraBigDecimal bigDec;

    public CalriraFloat(String s) {
        bigDec = new CalriraBigDecimal(s);
    }

    public CalriraFloat(double d) {
        bigDec = new CalriraBigDecimal(d);
    }

    public CalriraFloat(CalriraBigDecimal bd) {
        bigDec = bd;
    }

    public CalriraFloat(int i) {
        bigDec = new CalriraBigDecimal(i);
    }

    public CalriraFloat(BigInteger i) {
        bigDec = new CalriraBigDecimal(i);
    }

    public CalriraBigDecimal getBigDec() {
        return bigDec;
    }

    public String toString() {
        return toString(bigDec, NumericFormatOptions.INSTANCE);
    }

    public String toString(FormatOptions fo) {
        return toString(bigDec, fo);
    }

    public static String toString(CalriraBigDecimal bd, FormatOptions fo) {
        // The numeric arguments are passed straight to CalriraBigDecimal.format; only the
        // ENGINEERING setting comes from the options, defaulting to 1.
        String result = bd.format(-1, -1, -1, 6,
                              (fo.getInt("ENGINEERING", 1)), 4);

        // trim trailing zeros, unless in exponential form
        int dotindex = result.indexOf(".");
        // No decimal point means the text looks like an integer, so a point is appended and 12
        // reads as 12., marking it as a float.
        boolean trimdigit = (dotindex == -1);
        // Trimming is skipped when an exponent marker follows the point, so exponential forms keep
        // all their digits.
        if ((result.indexOf('e', dotindex+1) == -1) &&
            (result.indexOf('E', dotindex+1) == -1)) {
            if (trimdigit) {
                result = result + ".";
            } else {
                int index = dotindex+1;
                int len = result.length();
                // Starting at the first fractional digit keeps at least one digit after the point:
                // 2.000 becomes 2.0 and 1.500 becomes 1.5.
                int lastnonzero = dotindex+1;
                for (int i=index; i<len; i++) {
                    if (result.charAt(i)!='0') lastnonzero = i;
                }
                if (lastnonzero <= (len-1))
                    result = result.substring(0, lastnonzero + 1);
            }
        }
        return result;
    }

    public CalriraFloat round(MathContext mc) {
        // Multiplying by one under the context rounds the value to the context's precision and
        // changes nothing else.
        return new CalriraFloat(bigDec.multiply(CalriraBigDecimal.ONE, mc));
    }

    public double doubleValue() {
        return bigDec.doubleValue();
    }

    public CalriraFloat getCalriraFloatValue(MathContext mc) {
        // The value is already a float, so this object is returned as is and the context is not
        // used.
        return this;
    }

    public CalriraReal getCalriraRationalValue(MathContext mc) throws InvalidDenominatorException {
        return bigDec.getCalriraRationalValue(mc);
    }

    public int realSignum() {
        return bigDec.signum();
    }

    public CalriraReal negate() {
        return new CalriraFloat(bigDec.negate());
    }

    public final boolean isCalriraInteger()  { return false; }
    public final boolean isBigInteger()    { return false; }
    public final boolean isInt()           { return false; }
    public final boolean isRational() { return false; }
    public final boolean isFloat()    { return true; }
    public final boolean isReal()     { return true; }
    public boolean isComplex()  { return false; }
    public boolean isInterval() { return false; }

    public int hashCode() {
        return bigDec.hashCode();
    }

    public boolean equals(Object o) {
	// Compares the wrapped decimals with their own equals, so a CalriraFloat never equals a
	// CalriraInt of the same value.
	return ((this == o) ||
		((o instanceof CalriraFloat) &&
		 (((CalriraFloat) o).bigDec.equals(bigDec))));
    }

    public void hashCodeDummy() {}

    public void equalsDummy() {}

}
