/*
 * Represents a complex number as a pair of real parts, and never leaves a zero imaginary part in a
 * value that construct returns: both construct methods hand back a plain real instead. Converting
 * to a real (doubleValue, getCalriraFloatValue, getCalriraRationalValue) always throws
 * NotRealException. The string methods share one layout. When the real part is zero only the
 * imaginary part is shown; otherwise the two parts appear as a parenthesized sum or difference.
 * Each part's text comes from the part itself or from RealMath.
 */
package calrira.numeric;

import calrira.errors.NotRealException;
import calrira.format.FormatOptions;

/**
 * A complex number made of two CalriraReal parts. The constructor is private, and construct returns
 * the bare real part whenever the imaginary part is zero.
 */
public class CalriraComplex implements Numeric {

    /**
     * These constants are built with the private constructor rather than construct, so no zero
     * check runs on their imaginary parts.
     */
    public final static CalriraComplex I =
        new CalriraComplex(CalriraInt.ZERO, CalriraInt.ONE);
    public final static CalriraComplex I_2 =
        new CalriraComplex(CalriraInt.ZERO, CalriraRational.ONE_HALF);
    public final static CalriraComplex NEGATIVE_I =
        new CalriraComplex(CalriraInt.ZERO, CalriraInt.NEGATIVE_ONE);

    /**
     * Both parts are set once in the constructor and never reassigned in this class; negate and
     * conjugate build new objects instead of changing these.
     */
    private CalriraReal real;
    private CalriraReal imag;

    private CalriraComplex(CalriraReal real, CalriraReal imag) {
        this.real = real;
        this.imag = imag;
    }

    public CalriraReal getReal() {
        return real;
    }

    public CalriraReal getImag() {
        return imag;
    }

    /** Return the conjugate (the complex number with the sign of the
        imaginary flipped.) */
    public Numeric conjugate() {
        // Goes through construct so the result follows the same zero-imaginary rule as any other
        // new value; for 3 + 2i the result is 3 - 2i.
        return construct(real, imag.negate());
    }

    /**
     * The return type is Numeric because a zero imaginary part yields the real part itself, which
     * may be any CalriraReal.
     */
    public static Numeric construct(CalriraReal real, CalriraReal imag) {
        // realSignum detects a zero imaginary part whatever its concrete type, so construct(5, 0)
        // returns the 5 itself rather than a complex wrapper.
        if (imag.realSignum() != 0)
            return new CalriraComplex(real, imag);
        else
            return real;
    }

    /**
     * imag == 0 is also true for -0.0, so that case gives a plain CalriraFloat too.
     */
    public static Numeric construct(double real, double imag) {
        // The real part is always wrapped as a CalriraFloat, even when it is whole: construct(2.0,
        // 0.0) gives a CalriraFloat 2, not a CalriraInt.
        if (imag == 0)
            return new CalriraFloat(real);
        else
            return new
                CalriraComplex(new CalriraFloat(real), new CalriraFloat(imag));
    }

    /**
     * A complex value has no real equivalent, so each conversion to a real fails rather than
     * silently dropping the imaginary part.
     */
    public double doubleValue() throws NotRealException {
        throw new NotRealException("Value is complex.");
    }

    public CalriraFloat getCalriraFloatValue(MathContext mc) throws NotRealException {
        throw new NotRealException("Value is complex.");
    }

    public CalriraReal getCalriraRationalValue(MathContext mc) throws NotRealException {
        throw new NotRealException("Value is complex.");
    }

    public String toString() {
        return toString(NumericFormatOptions.INSTANCE);
    }

    public String toString(FormatOptions fo) {
        // The suffix is looked up in the format options under IMAGINARY_NUMBER_SUFFIX, defaulting
        // to i, and is preceded by a space.
        final String i = " " + fo.getString("IMAGINARY_NUMBER_SUFFIX", "i");
        // With a zero real part only the imaginary part is printed, so 0 + 2i shows as 2 i without
        // parentheses.
        if (real.realSignum() == 0) {
            return imag.toString(fo) + i;
        } else {
            // A negative imaginary part is printed negated after a minus sign, so 3 - 2i shows as
            // ( 3 - 2 i ) rather than ( 3 + -2 i ).
            if (imag.realSignum() < 0)
                return "( " + real.toString(fo) + " - " + imag.negate().toString(fo) + i + " )";
            else
                return "( " + real.toString(fo) + " + " + imag.toString(fo) + i + " )";
        }
    }

    /*
     * Specifics of format control to String -- see RealMath for
     * details.
     */

    public String formatAsFloat(int precision,
                                int minLiteralPlaces, int outputFormat,
                                int roundingMode, MathContext mc) {
        // Mirrors toString(FormatOptions) but formats each part through RealMath.formatAsFloat
        // with the given settings, and always uses the literal suffix i rather than the configured
        // one.
        if (real.realSignum() == 0) {
            return RealMath.formatAsFloat(imag, precision,
                                          minLiteralPlaces,
                                          outputFormat,
                                          roundingMode, mc) + " i";
        } else {
            if (imag.realSignum() < 0)
                return "( " + RealMath.formatAsFloat(real, precision,
                                                minLiteralPlaces,
                                                outputFormat,
                                                roundingMode, mc) + " - " +
                    RealMath.formatAsFloat(imag.negate(), precision,
                                                minLiteralPlaces,
                                                outputFormat,
                                                roundingMode, mc) + " i )";
            else
                return "( " + RealMath.formatAsFloat(real, precision,
                                                minLiteralPlaces,
                                                outputFormat,
                                                roundingMode, mc) + " + " +
                    RealMath.formatAsFloat(imag, precision,
                                       minLiteralPlaces,
                                       outputFormat,
                                       roundingMode, mc) + " i )";
        }
    }

    public String formatDivideBy(Numeric right, Numeric dividebyright,
                                 int precision,
                                 int minLiteralPlaces, int outputFormat,
                                 int roundingMode)
        throws NumericException {
        // Each part is divided by the divisor separately, which is only correct for a real
        // divisor, so a complex divisor is rejected with NotRealException.
        if (!dividebyright.isReal())
            throw new NotRealException("CalriraComplex.formatDivideBy: When formatting " +
              toString() + " could not guarantee correct format to " + dividebyright.toString());

        // After the isReal check the divisor is treated as a CalriraReal so RealMath can divide
        // each part by it.
        CalriraReal dividebyrightreal = (CalriraReal) dividebyright;

        // Same layout as toString: with a zero real part only the imaginary quotient is shown;
        // otherwise both quotients appear in parentheses, with a negative imaginary part shown
        // negated after a minus sign.
        if (real.realSignum() == 0) {
            return RealMath.formatDivideBy(imag, dividebyrightreal, precision,
                                          minLiteralPlaces,
                                          outputFormat,
                                          roundingMode) + " i";
        } else {
            if (imag.realSignum() < 0)
                return "( " + RealMath.formatDivideBy(real, dividebyrightreal, precision,
                                                minLiteralPlaces,
                                                outputFormat,
                                                roundingMode) + " - " +
                    RealMath.formatDivideBy(imag.negate(), dividebyrightreal, precision,
                                                minLiteralPlaces,
                                                outputFormat,
                                                roundingMode) + " i )";
            else
                return "( " + RealMath.formatDivideBy(real, dividebyrightreal, precision,
                                                minLiteralPlaces,
                                                outputFormat,
                                                roundingMode) + " + " +
                    RealMath.formatDivideBy(imag, dividebyrightreal, precision,
                                       minLiteralPlaces,
                                       outputFormat,
                                       roundingMode) + " i )";
        }
    }

    public boolean isCalriraInteger() { return false; }
    public boolean isBigInteger()   { return false; }
    public boolean isInt()          { return false; }
    public boolean isRational() { return false; }
    public boolean isFloat()    { return false; }
    public boolean isReal()     { return false; }
    /**
     * Of the type predicates here, only isComplex answers true.
     */
    public boolean isComplex()  { return true; }
    public boolean isInterval() { return false; }

    /**
     * Builds the result directly; negating a non-zero imaginary part cannot make it zero, so no
     * collapse to a real is needed.
     */
    public CalriraComplex negate() {
        return new CalriraComplex(real.negate(), imag.negate());
    }

    public int hashCode() {
        // Adds the two part hashes and sets bit 0x20000000 in the result; equal complex values
        // have equal parts and therefore equal hashes.
        return (real.hashCode() + imag.hashCode()) | 0x20000000;
    }

    public boolean equals(Object o) {
        boolean result = true;

	if (this == o) return result;

        // Each part is compared with its own equals. A CalriraInt part and a CalriraFloat part
        // therefore never match, even when the values are the same.
        if (o instanceof CalriraComplex) {
            CalriraComplex cmplx = (CalriraComplex)o;
            // Both parts must match; a mismatch on either one returns false at once.
            if (!cmplx.real.equals(real) ||
                !cmplx.imag.equals(imag))
                return false;

            return result;
        }
        result = false;

        return result;
    }

    public void hashCodeDummy() {}

    public void equalsDummy() {}

}
