package calrira.numeric;

import calrira.errors.NotAnIntegerException;
import calrira.format.FormatOptions;

import java.math.BigInteger;

/**
 * An immutable (and therefore thread-safe) Calrira rational value.
 *
 * Note that NaN and Infinity are not legal values.
 * 
 * 
 * The fields numerator and denominator are relatively prime and the sign
 * of the rational number is carried by the numerator.
 * 
 */ 
public final class CalriraRational implements CalriraReal {

    /**
     * Once a decimal string holds more than this many digits in total, getDigitsAfterDecimal
     * returns 0, so toString labels the value "approx." rather than "exactly".
     */
    private static final int MAX_IEEE_DIGITS = 15;
    
    /**
     * A preconstructed ONE_HALF, so we don't have to construct this a lot.
     */
    public static final CalriraRational ONE_HALF = new CalriraRational(CalriraInt.ONE, CalriraInt.TWO);

    /**
     * The MathContext used when displaying the rational as a decimal.
     */
    private static MathContext mathContext = new MathContext(17, 0);
    
    
    /**
     * The numerator, whose sign is the sign of the rational number.
     */
    private CalriraInteger numerator;
    
    /**
     * The denominator, which denotes the positive magnitude of the rational.
     */
    private CalriraInteger denominator;


    /**
     * Passes null for the integer objects, so any rational result gets freshly built CalriraInts.
     */
    public static CalriraReal construct(int numerator, int denominator)
        throws InvalidDenominatorException {
        return construct(numerator, denominator, null, null);
    }


    /**
     * Reduces to lowest terms with a positive denominator. It returns an integer when the
     * denominator divides the numerator and throws on a zero denominator. Example: (4, -6) becomes
     * -4/6, the gcd is 2, and the result is -2/3.
     */
    public static CalriraReal construct(int numerator, int denominator, 
        CalriraInteger numeratorInteger, CalriraInteger denominatorInteger)
        throws InvalidDenominatorException {
        CalriraReal result;
        
        // Equal nonzero values give one. This test requires denominator != 0, so (0, 0) still
        // reaches the zero-denominator throw.
        if (numerator == denominator && denominator != 0)
            result = CalriraInt.ONE;
        else {
            if (denominator == 0)
                throw InvalidDenominatorException.INSTANCE;
            
            // Negating Integer.MIN_VALUE gives Integer.MIN_VALUE again in int arithmetic, so the
            // sign flip below cannot handle it. Those values take the BigInteger path.
            if (numerator != Integer.MIN_VALUE && denominator != Integer.MIN_VALUE) {
                boolean negative = false;
                
                if (denominator < 0) {
                    denominator = -denominator;
                    numerator = -numerator;
                    negative = true;
                }
    
                final int gcd = CalriraInteger.gcd(numerator, denominator);
                // The denominator is positive here, so a gcd equal to it means the division is
                // exact. Example: 6/3 has gcd 3 and yields the integer 2.
                if (gcd == denominator)
                    result = CalriraInt.construct(numerator/gcd);
                else if (gcd == 1) {
                    // The integers passed in can be reused only if the signs
                    // were not flipped above.
                    if (negative)
                        result = new CalriraRational(CalriraInt.construct(numerator), CalriraInt.construct(denominator));
                    else {
                        // The caller's objects are reused only when both were supplied. The
                        // two-int overload passes null.
                        if (numeratorInteger != null && denominatorInteger != null)
                            result = new CalriraRational(numeratorInteger, denominatorInteger);
                        else
                            result = new CalriraRational(CalriraInt.construct(numerator), CalriraInt.construct(denominator));
                    }
                } else {
                    // The reduced values go back through construct, which picks the int path again
                    // and lands in the gcd == 1 branch.
                    result = CalriraRational.construct(CalriraInt.construct(numerator/gcd), CalriraInt.construct(denominator/gcd));                
                }
            } else {
                // If we get here, one of the integers is probably Integer.MIN_VALUE,
                // so we really need to construct a BigInteger to handle this case properly.
                result = CalriraRational.construct(BigInteger.valueOf(numerator), BigInteger.valueOf(denominator));
            }
        }

        return result;
    }


    /**
     * Tries the int arithmetic first. NotAnIntegerException moves to BigInteger arithmetic when
     * either value can't be had as an int.
     */
    public static CalriraReal construct(final CalriraInteger numerator, final CalriraInteger denominator)
        throws InvalidDenominatorException {
        // Note: This could be more efficiently implemented and there might be
        // subtle issues that I'm not thinking about.
        
        
        // Try to use the simple native implementation for small numbers.  It might
        // be possible to speed this up by calling numerator.isInt() and
        // denominator.isInt()

        CalriraReal result;
        try {
            // Passing the original objects lets an already reduced, positive-denominator fraction
            // keep them instead of rebuilding them.
            result = CalriraRational.construct(numerator.getInt(), denominator.getInt(), numerator, denominator);
        }
        catch (NotAnIntegerException e) {
            BigInteger bigNumerator = numerator.getBigInt();
            BigInteger bigDenominator = denominator.getBigInt();
            
            // Make the denominator positive so the GCD is also positive
            if (bigDenominator.signum() == -1) {
                bigDenominator = bigDenominator.abs();
                bigNumerator = bigNumerator.negate();
            }
            
            // If this is == denominator, then the result is an integer 
            // (i.e. evenly-divisible incoming denominator)
            final BigInteger gcd = bigNumerator.gcd(bigDenominator);
            // BigInteger.gcd is never negative. With a positive denominator, equality means it
            // divides the numerator. Example: 10/5 has gcd 5 and gives 2.
            if (gcd.equals(bigDenominator))
                result = CalriraInteger.construct(bigNumerator.divide(gcd));
            else if (!gcd.equals(CalriraBigInteger.ONE))
                result = new CalriraRational(
                    CalriraInteger.construct(bigNumerator.divide(gcd)), 
                    CalriraInteger.construct(bigDenominator.divide(gcd)));
            else
                result = new CalriraRational(
                    CalriraInteger.construct(bigNumerator), 
                    CalriraInteger.construct(bigDenominator));
    
        }
        return result;
    }


    /**
     * Same canonical form as the int overload: lowest terms, sign on the numerator, and an integer
     * result when exact.
     */
    public static CalriraReal construct(BigInteger numerator, BigInteger denominator)
        throws InvalidDenominatorException {
        // FIXME:  This could be more efficient.  We don't need to recheck
        // some of the simple conditions that are checked (for ints) in the 
        // other construct() function.

        // Make the denominator positive so the GCD is also positive
        if (denominator.signum() == -1) {
            // BigInteger negation is exact, unlike the int case, so extreme values are handled
            // here.
            denominator = denominator.abs();
            numerator = numerator.negate();
        }

        // gcd(0, d) is d, so a zero numerator comes out below as the integer 0 and never as a
        // rational.
        final BigInteger gcd = numerator.gcd(denominator);

        // If this is == denominator, then the result is an integer 
        // (i.e. evenly-divisible incoming denominator)
        if (gcd.equals(denominator))
            return CalriraInteger.construct(numerator.divide(gcd));
        else if (!gcd.equals(CalriraBigInteger.ONE))
            return new CalriraRational(
                CalriraInteger.construct(numerator.divide(gcd)), 
                CalriraInteger.construct(denominator.divide(gcd)));
        else
            return new CalriraRational(
                CalriraInteger.construct(numerator), 
                CalriraInteger.construct(denominator));
    }



    
    /**
     * Constructor fragile -- Numerator and denominator are assumed to be
     * relatively prime, and the denominator is assumed to be positive, while
     * the numerator can be either positive or negative.
     * 
     * @param n the numerator -- may be positive or negative
     * @param d the denominator -- must be positive
     */
    private CalriraRational(final CalriraInteger n, final CalriraInteger d) {
        // No checks are made here. equals and hashCode rely on callers passing a reduced pair with
        // a positive denominator.
        numerator = n;
        denominator = d;
    }



    /**
     * Returns the numerator
     */
    public CalriraInteger getNumerator() {
        return numerator;
    }

    /**
     * Returns the denominator
     */
    public CalriraInteger getDenominator() {
        return denominator;
    }

    public String toString() {
        return toString(NumericFormatOptions.INSTANCE);
    }


    public String toString(FormatOptions options) {
        boolean showApproximations = options.getBoolean("SHOW_APPROXIMATIONS", false);
        boolean rationalAsFloat = options.getBoolean("RATIONAL_AS_FLOAT", false);
        
        String result;
        
        // With both options off, which is the NumericFormatOptions default, the output is just
        // "n/d".
        if (!showApproximations && !rationalAsFloat)
        result = numerator.toString(options) + "/" + denominator.toString(options);
        else {
            // The 'E' is lowercased because getDigitsAfterDecimal looks only for a lowercase 'e'
            // when the string has no decimal point.
            result = CalriraFloat.toString(CalriraBigDecimal.construct(numerator).divide(CalriraBigDecimal.construct(denominator), mathContext),
                options).replace('E', 'e');

            if (!rationalAsFloat) {
                // Figure out whether this is exact or approximate, and provide
                // that information with the conversion to decimal.
                
                final int maxFactorsOfTwoAndFive = getMaxFactorsOfTwoAndFive(denominator);
                final int digits = getDigitsAfterDecimal(result);
                
                // A denominator of the form 2^a*5^b gives a terminating decimal with max(a, b)
                // places. Example: 1/8 gives 3, and "0.125" shows 3 places, so it is exact. A
                // denominator with any other prime factor gives 0, so 1/3 is approximate.
                final String approximation = 
                    (maxFactorsOfTwoAndFive > 0 && maxFactorsOfTwoAndFive <= digits) 
                        ? "exactly"
                        : "approx.";
                result = numerator.toString(options) + "/" + denominator.toString(options) 
                        + " (" + approximation + " " + result + ")";
            }
        }
        return result;
    }
    

    /**
     * Example: If result was "3.141592654", then this returns 9.
     * If result was 3.1415927e-16, this returns 23.  If the string has more
     * than MAX_IEEE_DIGITS digits, or if a non-digit character other than an
     * exponent follows the decimal point, this returns 0.
     */
    private static int getDigitsAfterDecimal(String result) {
        // Counts decimal places after applying the exponent. A result of 0 makes the caller report
        // "approx.".
        final int firstDecimal = result.indexOf(".");
        int pointIndex;
        int exponent = 0;
        int digitsBeforeDecimal = 0;
        int digitsAfterDecimal = 0;
        
        if (firstDecimal == -1) {
            exponent = result.indexOf("e");
            if (exponent != -1) {
                // The scan below starts after pointIndex, so this makes it begin at the 'e'.
                // Example: "1e-5" gives 0 + 5 = 5 places.
                pointIndex = exponent - 1;
            } else {
                // If there's no point and no exponent, return 0.
                return 0;
            }
        } else
            pointIndex = firstDecimal;
        
        final int length = result.length();
        
        for (int i = 0; i < pointIndex; i++) {
            final char c = result.charAt(i);
            if (c >= '0' && c <= '9') {
                digitsBeforeDecimal++;
            }
        }
        
        for (int i = pointIndex+1; i < length; i++) {
            final char c = result.charAt(i);
            if (c >= '0' && c <= '9') {
                digitsAfterDecimal++;
            } else if (c == 'e' || c == 'E') {
                // We have an exponent.  Compute how much this affects things.
                i++;
                try {
                    // A negative exponent adds places and a positive exponent removes them.
                    // Example: e-16 adds 16.
                    exponent = -Integer.parseInt(result.substring(i));
                    if (digitsBeforeDecimal + digitsAfterDecimal <= MAX_IEEE_DIGITS)
                        return digitsAfterDecimal + exponent;
                    else
                        return 0;
                }
                catch (NumberFormatException e) {
                    // An exponent that can't be parsed is treated as unknown precision.
                    return 0;                    
                }
            } else {
                // If we have some other non-digit character, return 0.
                return 0;
            }
            
        }
        
        if (digitsBeforeDecimal + digitsAfterDecimal > MAX_IEEE_DIGITS)
            return 0;
        else
            return digitsAfterDecimal;
    }
    
    /**
     * If val has no prime factors other than two and five, returns the larger
     * of its number of factors of two and its number of factors of five;
     * otherwise returns 0.
     */
    private static int getMaxFactorsOfTwoAndFive(CalriraInteger val) {
        BigInteger bigVal = val.getBigInt();

        // Large negative numbers get converted to positive when we do this,
        // but that shouldn't matter.
        if (bigVal.signum() == -1)
            bigVal = bigVal.negate();
        
        // The count of trailing zero bits is the number of factors of two.
        int numFactorsOfTwo = bigVal.getLowestSetBit();
        bigVal = (numFactorsOfTwo > 0) ? bigVal.shiftRight(numFactorsOfTwo) : bigVal;

        int numFactorsOfFive = 0;
        // Example: 40 has three twos, leaving 5, then one five, leaving 1, so the result is 3.
        // 1/40 = 0.025 has 3 places.
        while (bigVal.mod(CalriraBigInteger.FIVE).compareTo(CalriraBigInteger.ZERO) == 0) {
            bigVal = bigVal.divide(CalriraBigInteger.FIVE);
            numFactorsOfFive++;
        }
        
        if (bigVal.compareTo(CalriraBigInteger.ONE) == 0) {
            if (numFactorsOfTwo > numFactorsOfFive)
                return numFactorsOfTwo;
            else
                return numFactorsOfFive;
        } else {
            return 0;
        }
    }


    /**
     * Returns the reciprocal of this value, as a new Numeric value.
     * 
     * @throws InvalidDenominatorException 
     */
    public CalriraReal reciprocal() throws InvalidDenominatorException {
        // construct moves the sign to the numerator. Example: -2/3 becomes construct(3, -2), which
        // is -3/2.
        return construct(denominator, numerator);        
    }


    /**
     * Uses plain double division when neither part overflows. Otherwise it falls back to
     * arbitrary-precision division.
     */
    public double doubleValue() {
        // See if we can convert this cheaply and accurately
        final double numDouble = numerator.doubleValue();
        final double denomDouble = denominator.doubleValue();

        double quotient;

        // It's probably worth investigating whether this test is necessary.
        // If the conversions didn't overflow, then isInfinite or isNaN should
        // be false.
        if (denomDouble != 0.0 && !Double.isInfinite(numDouble)
                && !Double.isNaN(numDouble)
                && !Double.isInfinite(denomDouble)
                && !Double.isNaN(denomDouble)) {
            quotient = numDouble/denomDouble;
            // A CalriraRational is never zero, so a 0.0 quotient means underflow and also needs the
            // slower path.
            if (quotient != 0.0 && !Double.isInfinite(quotient) && !Double.isNaN(quotient)) {
                return quotient;
            }
        }

        try {
            // If we're here, we must have gone out of the range of IEEE doubles.
            quotient = RealMath.divide(numerator.getCalriraFloatValue(NumericMath.mc),
                denominator.getCalriraFloatValue(NumericMath.mc),
                NumericMath.mc).doubleValue();
        } catch (NumericException ignore) { 
            // Prints the problem and returns NaN instead of propagating the exception.
            System.err.println("Unexpected NumericException in CalriraRational.doubleValue when numerator="+ numerator
                + ", denominator = " + denominator + "\n  " + ignore);
            quotient = Double.NaN;
        }
        
        return quotient;
    }


    // Inherit from CalriraReal
    public CalriraRational getCalriraRationalValue(MathContext mc) {
        return this;
    }


    // Inherit from CalriraReal
    public CalriraFloat getCalriraFloatValue(MathContext mc) {
        return new CalriraFloat( 
            RealMath.div( 
                numerator.getCalriraFloatValue(mc).getBigDec(),
                denominator.getCalriraFloatValue(mc).getBigDec(),
                mc ));
    }

        
    // Inherit from CalriraReal
    public final boolean isCalriraInteger() { return false; }     
    public final boolean isBigInteger() { return false; }
    public final boolean isInt() { return false; } 
    public final boolean isRational() { return true; }
    public final boolean isFloat() { return false; }
    public boolean isReal() { return true; }
    public boolean isComplex() { return false; }
    public boolean isInterval() { return false; }


    // Inherit from CalriraReal
    /**
     * The signum of a rational is the numerator's signum.
     */
    public int realSignum() {
        // The denominator is always positive, so the numerator alone carries the sign.
        return numerator.realSignum();
    }


    public CalriraReal negate() {
        // Flipping the numerator's sign keeps the pair reduced and the denominator positive, so no
        // re-reduction is needed.
        return new CalriraRational(numerator.negate(), denominator);
    }


    // Inherit from Object
    public int hashCode() {
        // The sign bit is always set, so every rational hash is negative. Equal values have equal
        // fields and therefore equal hashes.
        return (numerator.hashCode() + denominator.hashCode()) | 0x80000000;
    }


    public boolean equals(Object obj) {
        boolean result;
        
        if (this == obj)
            result = true;
        else 
        if (obj instanceof CalriraRational) {
            // This should be safe because the number invariants guarantee
            // that the internal representations of any CalriraRational value
            // will be unique.
            CalriraRational r = (CalriraRational)obj;
            // Comparing fields is enough because reduction makes the representation unique. For
            // example, 2/4 is never stored.
            result = r.numerator.equals(numerator) && r.denominator.equals(denominator);
        } else
            result = false;
            
        return result;            
    }


    public void hashCodeDummy() { }

    public void equalsDummy() { }

} // class CalriraRational
