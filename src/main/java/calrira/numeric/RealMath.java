/*
 * Carries out arithmetic, comparison, rounding, roots, powers, elementary functions and decimal
 * formatting on CalriraReal values, picking a branch by whether each operand reports itself as an
 * integer, a rational or a float. Integer and rational operands stay exact: numerators and
 * denominators are combined through addInts, subtractInts and multiplyInts, which try int
 * arithmetic first and switch to BigInteger when getInt throws NotAnIntegerException. Any mix that
 * includes a float is computed on CalriraBigDecimal values under the caller's MathContext. The
 * overloads without a MathContext use NumericMath.mc. The trigonometric and hyperbolic functions
 * work in double. The shared static state is E, half and the EXACT context, all set during class
 * initialization.
 */
package calrira.numeric;

import calrira.errors.NotAnIntegerException;

import java.math.BigInteger;

/** 
 * These are utility methods that do math with CalriraReal numbers.
 * It dispatches the math operations based on the classes of the
 * arguments.
 */

public class RealMath {
    /**
     * Natural log of 2; dividing a natural log by it gives a base-2 log, as approxLog2 does for
     * int and BigInteger values.
     */
    public static final double LN_2 = Math.log(2);
    /**
     * Bits per decimal digit, about 3.32; the format methods divide a base-2 log by it to estimate
     * a count of decimal digits, e.g. a log2 of 20 gives ceil(20 / 3.32) = 7 digits.
     */
    public static final double LOG2_10 = Math.log(10)/Math.log(2);
    
    /**
     * Euler's number held only to double precision; exp raises this value to a power when Math.exp
     * underflows or overflows.
     */
    public static final CalriraFloat E  =  new CalriraFloat(Math.E);  /* 2.718281828459045 */
    /**
     * The rational one half, built once in the static block below.
     */
    public static CalriraRational half;

    /** Unlimited digits, for an exact product that a divide then rounds. */
    private static final MathContext EXACT = new MathContext(0, 0);

    static {
        // construct declares InvalidDenominatorException, so the call sits in a try; the catch
        // leaves half unset if that exception is ever thrown.
        try {
            // construct returns a general real type, hence the cast, which requires 1/2 to come
            // back as a CalriraRational.
            half = (CalriraRational)
                    CalriraRational.construct(CalriraInt.ONE, CalriraInt.TWO);

        } catch(InvalidDenominatorException e){}
    }
    
    /**
     * Adds two reals. Integer and rational pairs give an exact result, e.g. k + p/q becomes (k*q +
     * p)/q, so 2 + 3/4 = (8 + 3)/4 = 11/4. Any pair involving a float converts the other operand
     * to CalriraBigDecimal and rounds the sum to mc.
     */
    public static CalriraReal add(CalriraReal a, CalriraReal b, MathContext mc)
        throws NumericException {

        // Branches on the left operand's kind, then on the right's; a combination that matches
        // none of them falls through to the NotImplementedException at the end.
        if (a.isCalriraInteger()) {
            if (b.isCalriraInteger()) {
                return addInts((CalriraInteger) a, (CalriraInteger) b);
            } else if (b.isFloat()) {
                // The integer is widened to an exact decimal, so the sum is rounded only once, to
                // mc.
                return new CalriraFloat(
                  (new CalriraBigDecimal(((CalriraInteger)a).getBigInt())).
                             add(((CalriraFloat)b).getBigDec(), mc));
            } else if (b.isRational()) {
                final CalriraRational rb = (CalriraRational) b;
                // construct receives the unreduced numerator and the original denominator; any
                // reduction is left to construct.
                return CalriraRational.construct(
                  addInts(multiplyInts((CalriraInteger)a, rb.getDenominator()),
                      rb.getNumerator()), rb.getDenominator());
            }
        } else if (a.isFloat()) {
            if (b.isFloat()) {
                return new CalriraFloat(
                    ((CalriraFloat)a).getBigDec().add(
                        ((CalriraFloat)b).getBigDec(), mc));
            } else if (b.isCalriraInteger()) {
                return new CalriraFloat(
                    ((CalriraFloat)a).getBigDec().add(
                       new CalriraBigDecimal(((CalriraInteger)b).getBigInt()), mc));
            } else if (b.isRational()) {
                final CalriraFloat fa = (CalriraFloat) a;
                final CalriraRational rb = (CalriraRational) b;
                // p/q is turned into a decimal rounded to mc before the add, so this result
                // carries two roundings.
                final CalriraBigDecimal quot = div(
                  CalriraBigDecimal.construct(rb.getNumerator()),
                  CalriraBigDecimal.construct(rb.getDenominator()), mc);
                return new CalriraFloat(fa.getBigDec().add(quot, mc));
            }
        } else if (a.isRational()) {
            if (b.isRational()) {
                final CalriraRational ra = (CalriraRational) a;
                final CalriraRational rb = (CalriraRational) b;
                // Cross-multiplies: a/b + c/d = (a*d + c*b)/(b*d), e.g. 1/2 + 1/3 = (3 + 2)/6 =
                // 5/6; no common factor is cancelled here.
                return CalriraRational.construct(addInts(
                  multiplyInts(ra.getNumerator(), rb.getDenominator()),
                  multiplyInts(rb.getNumerator(), ra.getDenominator())),  
                  multiplyInts(ra.getDenominator(), rb.getDenominator()));
            } else if (b.isCalriraInteger()) {
                final CalriraRational ra = (CalriraRational) a;
                // (p/q) + k = (p + k*q)/q, e.g. 1/3 + 2 = (1 + 6)/3 = 7/3.
                return CalriraRational.construct(addInts(ra.getNumerator(),
                     multiplyInts((CalriraInteger) b, ra.getDenominator())), 
                     ra.getDenominator());

            } else if (b.isFloat()) {
                final CalriraRational ra = (CalriraRational) a;
                final CalriraFloat fb = (CalriraFloat) b;
                final CalriraBigDecimal quot = div(
                  CalriraBigDecimal.construct(ra.getNumerator()),
                  CalriraBigDecimal.construct(ra.getDenominator()), mc);
                // Mirrors the float-plus-rational branch with the operands swapped; addition order
                // does not change the decimal sum.
                return new CalriraFloat(quot.add(fb.getBigDec(), mc));
            }
        }

        // Reached when the operand kinds match none of the nine branches above.
        throw new NotImplementedException("Unknown types in " +
                "RealMath.add: " + a.toString() + "+" + b.toString(), true);
    }

    /**
     * Subtracts under the shared default context NumericMath.mc, which only matters when a float
     * is involved.
     */
    public static CalriraReal subtract(CalriraReal a, CalriraReal b)
        throws NumericException {

      return subtract(a, b, NumericMath.mc);
    }

    /**
     * Mirrors add branch for branch, with subtraction in place of addition. Operand order is kept
     * in every formula, so the right operand's scaled value is always the one taken away.
     */
    public static CalriraReal subtract(CalriraReal a, CalriraReal b,
                                     MathContext mc)
        throws NumericException {

        if (a.isCalriraInteger()) {
            final CalriraInteger ia = (CalriraInteger) a;
            if (b.isCalriraInteger()) {
                return subtractInts(ia, (CalriraInteger) b);
            } else if (b.isFloat()) {
                return new CalriraFloat(
                    CalriraBigDecimal.construct(ia).subtract(
                        ((CalriraFloat) b).getBigDec(), mc));
            } else if (b.isRational()) {
                final CalriraRational rb = (CalriraRational) b;
                // k - p/q = (k*q - p)/q, e.g. 1 - 2/5 = (5 - 2)/5 = 3/5.
                return CalriraRational.construct(subtractInts(
                  multiplyInts(ia, rb.getDenominator()), rb.getNumerator()),
                  rb.getDenominator());
            }
        } else if (a.isFloat()) {
            if (b.isFloat()) {
                return new CalriraFloat(
                    ((CalriraFloat) a).getBigDec().subtract(
                        ((CalriraFloat) b).getBigDec(), mc));
            } else if (b.isCalriraInteger()) {
                return new CalriraFloat(
                    ((CalriraFloat) a).getBigDec().subtract(
                        CalriraBigDecimal.construct((CalriraInteger) b), mc));
            } else if (b.isRational()) {
                final CalriraFloat fa = (CalriraFloat) a;
                final CalriraRational rb = (CalriraRational) b;
                // The rational is rounded to mc before the subtraction, so the result is rounded
                // twice.
                final CalriraBigDecimal quot = div(
                  CalriraBigDecimal.construct(rb.getNumerator()),
                  CalriraBigDecimal.construct(rb.getDenominator()), mc);
                return new CalriraFloat(fa.getBigDec().subtract(quot, mc));
            }
        } else if (a.isRational()) {
            if (b.isRational()) {
               final CalriraRational ra = (CalriraRational) a;
               final CalriraRational rb = (CalriraRational) b;
               // a/b - c/d = (a*d - c*b)/(b*d), e.g. 1/2 - 1/3 = (3 - 2)/6 = 1/6.
               return CalriraRational.construct(subtractInts(
                 multiplyInts(ra.getNumerator(), rb.getDenominator()),
                 multiplyInts(rb.getNumerator(), ra.getDenominator())), 
                 multiplyInts(ra.getDenominator(), rb.getDenominator()));
            } else if (b.isCalriraInteger()) {
                final CalriraRational ra = (CalriraRational) a;
                // (p/q) - k = (p - k*q)/q, e.g. 7/2 - 3 = (7 - 6)/2 = 1/2.
                return CalriraRational.construct(subtractInts(ra.getNumerator(),
                    multiplyInts((CalriraInteger) b, ra.getDenominator())),
                    ra.getDenominator());

            } else if (b.isFloat()) {
                final CalriraRational ra = (CalriraRational) a;
                final CalriraFloat fb = (CalriraFloat) b;
                final CalriraBigDecimal quot = div(
                  CalriraBigDecimal.construct(ra.getNumerator()),
                  CalriraBigDecimal.construct(ra.getDenominator()), mc);
                // The quotient p/q is the minuend here, so the float is taken from the rational
                // and not the other way round.
                return new CalriraFloat(quot.subtract(fb.getBigDec(), mc));
            }
        }

        throw new NotImplementedException("Unknown types in " +
            "RealMath.subtract: " + a.toString() + "-" + b.toString(), true);
    }

    /**
     * Multiplies two reals. Unlike add and subtract, most branches assign result, and a single
     * null check after them raises NotImplementedException for unmatched kinds; the
     * multiply-by-one shortcuts return directly.
     */
    public static CalriraReal multiply(CalriraReal a, CalriraReal b, MathContext mc)
        throws NumericException {

        CalriraReal result;

        // 0 * a == 0
        if (a == CalriraInt.ZERO || b == CalriraInt.ZERO) {
            // The test is reference equality with the shared ZERO instance, so only that object
            // takes the shortcut; any other zero, such as a float zero, goes through the normal
            // branches.
            result = CalriraInt.ZERO;

        } else if (a.isCalriraInteger()) {
            final CalriraInteger ia = (CalriraInteger) a;
            if (b.isCalriraInteger()) {
                result = multiplyInts(ia, (CalriraInteger) b);
            } else if (b.isFloat()) {
                result = new CalriraFloat(
                    CalriraBigDecimal.construct(ia).multiply(
                        ((CalriraFloat) b).getBigDec(), mc));
            } else if (b.isRational()) {
                final CalriraRational rb = (CalriraRational) b;
                // k * (p/q) = (k*p)/q, e.g. 3 * 2/9 = 6/9; any reduction is left to construct.
                result = CalriraRational.construct(
                    multiplyInts(ia, rb.getNumerator()), rb.getDenominator());
            } else {
                // A null result marks an unhandled combination and is turned into an exception
                // after the branches.
                result = null;
            }
        } else if (a.isFloat()) {
            if (b.isFloat()) {
                result = new CalriraFloat(
                    ((CalriraFloat) a).getBigDec().multiply(
                        ((CalriraFloat) b).getBigDec(), mc));
            } else if (b.isCalriraInteger()) {
                // multiplying by one should return this.
                try {
                    final CalriraInteger b2 = (CalriraInteger) b;
                    // getInt throws NotAnIntegerException for an integer outside int range; the
                    // empty catch absorbs it so the general product below runs.
                    if (b2.getInt() == 1) {
                        // Returning the float itself keeps its digits as they are instead of
                        // rounding a product to mc.
                        return a;
                    }
                } catch(NotAnIntegerException e) { }

                result = new CalriraFloat(
                    ((CalriraFloat) a).getBigDec().multiply(
                        CalriraBigDecimal.construct((CalriraInteger) b), mc));
            } else if (b.isRational()) {
                // e.g. 1.5 * 2/3: the product 1.5 * 2 = 3.0 is kept exact and only 3.0 / 3 is
                // rounded to mc, giving 1.
                final CalriraFloat fa = (CalriraFloat) a;
                final CalriraRational rb = (CalriraRational) b;
                // f * (p/q) = f*p / q; the exact product is rounded once, by the divide.
                result = new CalriraFloat(div(fa.getBigDec().multiply(
                  CalriraBigDecimal.construct(rb.getNumerator()), EXACT),
                  CalriraBigDecimal.construct(rb.getDenominator()), mc));
            } else {
                result = null;
            }
        } else if (a.isRational()) {
            if (b.isRational()) {
               final CalriraRational ra = (CalriraRational) a;
               final CalriraRational rb = (CalriraRational) b;
               // (a/b) * (c/d) = (a*c)/(b*d), e.g. 2/3 * 3/4 = 6/12 before any reduction by
               // construct.
               result = CalriraRational.construct(multiplyInts(
                   ra.getNumerator(), rb.getNumerator()),
                   multiplyInts(ra.getDenominator(), rb.getDenominator()));
            } else if (b.isCalriraInteger()) {
                // multiplying by one should return this.
                try {
                    final CalriraInteger b2 = (CalriraInteger) b;
                    if (b2.getInt() == 1) {
                        // Returns the same rational object, skipping a construct call.
                        return a;
                    }
                } catch(NotAnIntegerException e) { }

                final CalriraRational ra = (CalriraRational) a;
                // (p/q) * k = (p*k)/q, e.g. 1/6 * 4 = 4/6.
                result = CalriraRational.construct(multiplyInts(ra.getNumerator(),
                    (CalriraInteger) b), ra.getDenominator());

            } else if (b.isFloat()) {
                // (p/q) * f is computed as f * (p/q), rounded once.
                result = multiply(b, a, mc);
            } else {
                result = null;
            }
        } else {
            // The left operand is of an unrecognised kind.
            result = null;
        }

        if (result == null)
            throw new NotImplementedException("Unknown types in " +
                "RealMath.multiply: " + a.toString() + "*" + b.toString(), true);

        return result;
    }

    /** Do division. */
    public static CalriraReal divide(CalriraReal a, CalriraReal b, MathContext mc)
        throws NumericException {

        // Divides a by b. Integer and rational pairs give an exact rational built by construct;
        // float combinations are divided through div under mc. As in multiply, branches set result
        // and one null check at the end raises NotImplementedException.
        CalriraReal result;
    
        // a / a = 1
        if (a == b && a.realSignum() != 0) {
            // a == b compares references, so this fires only when the same object is passed twice;
            // the realSignum test keeps zero over zero from returning one.
            result = CalriraInt.ONE;
        } else if (a.isCalriraInteger()) {
            final CalriraInteger ia = (CalriraInteger) a;
            if (b.isCalriraInteger()) {
                // division by one should return this.
                try {
                    final CalriraInteger b2 = (CalriraInteger) b;
                    if (b2.getInt() == 1) {
                        return ia;
                    }
                } catch(NotAnIntegerException e) { }

                // Integer over integer gives the rational a/b, e.g. 6/4, leaving any reduction or
                // collapse to a whole number to construct.
                result = CalriraRational.construct(ia, (CalriraInteger)b);
            } else if (b.isFloat()) {
                // The integer is made an exact decimal, so only the quotient is rounded to mc.
                result = new CalriraFloat(
                  div(new CalriraBigDecimal(ia.getBigInt()),
                     ((CalriraFloat) b).getBigDec(), mc));
            } else if (b.isRational()) {
                final CalriraRational rb = (CalriraRational) b;
                // k / (p/q) = (k*q)/p, e.g. 2 / (3/5) = 10/3; the numerator of b becomes the new
                // denominator.
                result = CalriraRational.construct(
                  multiplyInts(ia, rb.getDenominator()), rb.getNumerator());
            } else {
                result = null;
            }
        } else if (a.isFloat()) {
            if (b.isFloat()) {
                result = new CalriraFloat(
                    div(((CalriraFloat) a).getBigDec(), 
                        ((CalriraFloat) b).getBigDec(), mc));
            } else if (b.isCalriraInteger()) {
                // division by one should return this.
                try {
                    final CalriraInteger b2 = (CalriraInteger) b;
                    if (b2.getInt() == 1) {
                        return a;
                    }
                } catch(NotAnIntegerException e) { }

                result = new CalriraFloat(
                     div(((CalriraFloat) a).getBigDec(),
                         CalriraBigDecimal.construct((CalriraInteger) b), mc));
            } else if (b.isRational()) {
                // e.g. 1.5 / (3/4): 1.5 * 4 = 6.0 exactly, then 6.0 / 3 = 2 under mc.
                final CalriraFloat fa = (CalriraFloat) a;
                final CalriraRational rb = (CalriraRational) b;
                // f / (p/q) = f*q / p; the exact product is rounded once, by the divide.
                result = new CalriraFloat(div(fa.getBigDec().multiply(
                  CalriraBigDecimal.construct(rb.getDenominator()), EXACT),
                  CalriraBigDecimal.construct(rb.getNumerator()), mc));
            } else {
                result = null;
            }
        } else if (a.isRational()) {
            if (b.isRational()) {
                final CalriraRational ra = (CalriraRational) a;
                final CalriraRational rb = (CalriraRational) b;
                // (a/b) / (c/d) = (a*d)/(b*c), e.g. (1/2) / (3/4) = 4/6.
                result = CalriraRational.construct(
                  multiplyInts(ra.getNumerator(), rb.getDenominator()),
                  multiplyInts(ra.getDenominator(), rb.getNumerator()));
            } else if (b.isCalriraInteger()) {
                // division by one should return this.
                try {
                    final CalriraInteger b2 = (CalriraInteger) b;
                    if (b2.getInt() == 1) {
                        return a;
                    }
                } catch(NotAnIntegerException e) { }

                final CalriraRational ra = (CalriraRational) a;
                // (p/q) / k = p/(q*k), e.g. (3/4) / 2 = 3/8.
                result = CalriraRational.construct(ra.getNumerator(),
                     multiplyInts(ra.getDenominator(), (CalriraInteger)b));
            } else if (b.isFloat()) {
                final CalriraRational ra = (CalriraRational) a;
                final CalriraFloat fb = (CalriraFloat) b;
                // (p/q) / f is computed as p / (q*f); the product q*f is rounded to mc and then
                // the quotient is rounded again.
                result = new CalriraFloat(div(
                  CalriraBigDecimal.construct(ra.getNumerator()), 
                  CalriraBigDecimal.construct(ra.getDenominator()).multiply(
                  fb.getBigDec(), mc), mc));
            } else {
                result = null;
            }
        } else {
            result = null;
        }

        if (result == null)
            throw new NotImplementedException("Unknown types in " +
                "RealMath.divide: " + a.toString() + "/" + b.toString(), true);

        return result;
    }

    /**
     * Raises a real to a real power and returns a Numeric, because negative bases with fractional
     * exponents can lead into ComplexMath. Integer exponents that fit an int are handled exactly
     * for integer and rational bases and with CalriraBigDecimal.pow for floats; rational exponents
     * first try exact integer roots. Whatever leaves result null falls through to a double
     * Math.pow estimate at the end.
     */
    public static Numeric power(CalriraReal a, CalriraReal b, MathContext mc)
            throws NumericException {
        // null means no exact or special path has produced an answer yet; the block after the
        // branches fills it in.
        Numeric result = null;

        // Only a CalriraInt base of 1 short-circuits, for every exponent type.
        if ((a.isInt()) && (((CalriraInt) a).getInt() == 1)) {
            /* Short circuit return for a trivial case */
            result = CalriraInt.ONE;

        } else if (b.isCalriraInteger()) {
            // Get the value of b if it's small enough.
            int intBValue;
            // An exponent outside int range raises NotImplementedException instead of falling
            // through to the double estimate.
            try {
                CalriraInteger b2 = (CalriraInteger) b;
                intBValue = b2.getInt();
            } catch (NotAnIntegerException e) {
                // exponent must be too big to handle
                throw new NotImplementedException("RealMath:power: exponent " +
                    b.toString() + " is too large for my little head to handle.",
                    false);
            }

            // Exponents of one and zero return before the base's kind is examined, so 0^0 gives
            // one and any base to the first power comes back as the same object.
            if (intBValue == 1) {
             // Short circuit for identity
               return a;

            } else if (intBValue == 0) {
                return CalriraInt.ONE;

            } else if (a.isCalriraInteger()) {
                CalriraInteger ia = (CalriraInteger) a;
                if (intBValue < 0) {
                    // A negative exponent gives 1/(a^|b|), e.g. 2^-3 = 1/8. The inner call has a
                    // positive exponent and an integer base, so it returns a CalriraInteger.
                    result = CalriraRational.construct(CalriraInt.ONE, 
                                (CalriraInteger) power(a, CalriraInt.construct(-intBValue), mc));

                } else {
                    BigInteger bi = ia.getBigInt();
                  
                    // Only positive bases take the shift path; zero and negative bases go straight
                    // to BigInteger.pow below.
                    if (bi.signum() > 0) {
                        // If the base is even, split off its power-of-2
                        // factor and handle that part with a shift.
                        int cutoff = bi.getLowestSetBit();
                        if (cutoff > 0) { // lowestSetBit = 0 means bi is odd.
                            // If cutoff>0, this means that 2^cutoff divides bi.
                            bi = bi.shiftRight(cutoff);
                            // The power-of-two factor 2^cutoff raised to b is 2^(cutoff*b), built
                            // as one shift; e.g. 12^3 with 12 = 3 * 2^2 gives 3^3 * 2^6 = 27 * 64
                            // = 1728.
                            BigInteger bi2 = CalriraBigInteger.ONE.shiftLeft(cutoff * intBValue);
                            // What remains is an odd integer raised to a power, times a power of 2.
                            // Compute just the odd power, multiply by the shifted part, and return.

                            if (bi.equals(CalriraBigInteger.ONE)) {
                                // bi was a pure power of 2. Much simpler!
                                result = CalriraInteger.construct(bi2);
                                // e.g. 8^2: cutoff is 3 and the odd part is 1, so the answer is 1
                                // shifted left by 6 = 64 with no pow call.
                                return result;
                            }

                            result = CalriraInteger.construct(
                                        bi.pow(intBValue).multiply(bi2));
                            
                            return result;
                        }
                    }

                    // The base is odd, zero or negative, and the exponent
                    // is positive.

                    // Now, use the built-in pow() algorithm.
                    result = CalriraInteger.construct(bi.pow(intBValue));
                }
                
            } else if (a.isRational()) {

                // Exponentiation of a rational number, with an integer exponent
                final CalriraRational ra = (CalriraRational) a;
                // Numerator and denominator are raised separately, so both stay exact BigIntegers.
                CalriraInteger num = ra.getNumerator();
                CalriraInteger den = ra.getDenominator();
                if (intBValue < 0) {
                    // Raise a negative power by swapping num and den
                    CalriraInteger x = num;
                    num = den;
                    den = x;
                    intBValue = -intBValue;
                }
                // e.g. (2/3)^-2 swaps to (3/2)^2 and gives 9/4.
                result = CalriraRational.construct(
                    CalriraInteger.construct(num.getBigInt().pow(intBValue)) ,
                    CalriraInteger.construct(den.getBigInt().pow(intBValue)) );
               
            } else if (a.isFloat()) {
                // Case where a is a float and b is a small integer.
                try {
                    // CalriraBigDecimal.pow gets the integer exponent as a decimal; only an
                    // ArithmeticException leaves result null, so the double estimate at the end
                    // takes over.
                    final CalriraFloat fa = (CalriraFloat) a;
                    final CalriraInteger fb = (CalriraInteger) b;
                    
                    CalriraBigDecimal bd = 
                            fa.getBigDec().pow(
                                new CalriraBigDecimal(fb.getBigInt()),
                                mc);
                                        
                    result = new CalriraFloat(bd);
                } catch (ArithmeticException e) {
                    // Non-terminating, use the math library below
                }
            }

        } else if (b.isRational()) {
            // Something is being raised to a rational power.
            // Use an appropriate method based on the type of the base.
            // Strategy for rational powers of integers is to try to keep the result in the integers.
            final CalriraRational rb = (CalriraRational) b;
            // For an integer base, exponent c/n is tried as the exact n-th root of a^c, e.g.
            // 8^(2/3): 8^2 = 64 and its cube root is 4. integerRoot throws NotAnIntegerException
            // when no exact root exists, which the catch turns into a drop to the general code
            // below.
            if (a.isCalriraInteger()) {
              try {
                  int ratc = rb.getNumerator().getInt();
                  int ratn = rb.getDenominator().getInt();
                  // Check for exponent being of the form 1/n
                  if (ratc == 1) return integerRoot((CalriraInteger) a, ratn);

                  // Check for exponent being an integer times 1/n
                  Numeric powered = power(a, rb.getNumerator(), mc);
                  // power returns a rational when c is negative, e.g. 8^-2 = 1/64, and then the
                  // root step is skipped.
                  if (powered.isCalriraInteger()) {
                     return integerRoot((CalriraInteger) powered, ratn);
                  }
              } catch (NotAnIntegerException ex) {
                  // pass
              }
            }

            // A rational base splits as p^r / q^r, each an integer to the rational power; the two
            // results are Numeric values and are divided through NumericMath.divide.
            if (a.isRational()) {
                final CalriraRational ra = (CalriraRational) a;
                result = NumericMath.divide(power(ra.getNumerator(), b, mc),
                                power(ra.getDenominator(), b, mc), mc);
            
            } else {
               // With the rational exponent r = c/d, try computing
               // x^(c/d) as (x^c)^(1/d).
               CalriraInteger num = rb.getNumerator();
               CalriraInteger den = rb.getDenominator();
               // Reached for float bases and for integer bases whose exact root failed. e.g.
               // 2^(3/2): 2^3 = 8 is real and nonzero, so the call recurses as 8^(1/2); 8 is no
               // perfect square, so that call ends in the double estimate.
               try {
                  if (num.getInt() != 1) {
                     Numeric interm = power(a, num, mc);
                     if (interm.isReal()) {
                        try {
                            // A zero intermediate is not recursed on. If NumberFormatException is
                            // thrown, the order is swapped to (x^(1/d))^c.
                            if (((CalriraReal) interm).doubleValue() != 0)
                                return power((CalriraReal) interm,
                                               CalriraRational.construct(1, den.getInt()), mc);
                        } catch (NumberFormatException e) {
                            interm = power(a, CalriraRational.construct(1, den.getInt()), mc);
                            if (interm.isReal())
                                return power((CalriraReal) interm, num, mc);
                        }
                     }
                  }
               } catch (NotAnIntegerException e) {
                  // pass
               }

               // Odd denominator: take the power of the negated base and negate the result.
               try {
                  // For an odd denominator the power is taken of the negated base and the sign
                  // flipped, e.g. a = -8, b = 1/3 gives -(8^(1/3)) = -2.0; a NaN from Math.pow
                  // sends the pair to ComplexMath.power instead.
                  if ((rb.getDenominator().getInt() & 1) == 1) {
                     double d1 = -Math.pow(-a.doubleValue(), b.doubleValue());
                     if (Double.isNaN(d1))
                         return ComplexMath.power(a, b, mc);
                     result = new CalriraFloat(new CalriraBigDecimal(d1));
                     return result;
                  }
               } catch (NotAnIntegerException e) {
                  // pass
               }
            }
        }

        // Fallback for every case that left result null; the double estimate limits the answer to
        // roughly 16 significant digits.
        if (result == null) {
            /* Make a stab at the result using binary floating point arithmetic. */
            double a1 = a.doubleValue();
            double d1 = Math.pow(a1, b.doubleValue());
            // A NaN, as from a negative base with a non-integer exponent, sends the pair to the
            // complex power.
            if (Double.isNaN(d1)) {
                /* Error, go directly to ComplexMath. */
                result = ComplexMath.power(a, b, mc);
            } else if (Double.isInfinite(d1) || (d1 == 0)) {
                /* Use a more refined approach that expresses the exponent as an integer plus an 
                   extra stab at the fractional power. This is to prevent early underflow or overflow. */
                CalriraFloat bfin = b.getCalriraFloatValue(mc);
                // Splits b into its integer part bd2 and fraction dfrac: a^bd2 is computed with
                // CalriraBigDecimal.pow and only a^dfrac uses Math.pow, e.g. 10^400.5 becomes
                // 10^400 * 10^0.5.
                CalriraBigDecimal bd = bfin.getBigDec();
                CalriraBigDecimal bd2 = bd.divideInteger(CalriraBigDecimal.ONE);

                double dfrac = bd.subtract(bd2, mc).doubleValue(); /* fractional part of b as a floating point number */
                bd = a.getCalriraFloatValue(mc).getBigDec().pow(bd2, mc)
                    .multiply(new CalriraBigDecimal(Math.pow(a1, dfrac)), mc);

                result = new CalriraFloat(bd);
            } else {
                result = new CalriraFloat(new CalriraBigDecimal(d1));
            }
        }

        return result;
    }

    /**
     * The trigonometric functions evaluate in double through java.lang.Math, so results have
     * double's roughly 16 significant digits.
     */
    public static CalriraReal sin(CalriraReal x, MathContext mc) {
        return new CalriraFloat(Math.sin(x.doubleValue()));
    }

    /**
     * Math.asin yields NaN for arguments outside [-1, 1].
     */
    public static CalriraReal arcsin(CalriraReal x, MathContext mc) {
        return new CalriraFloat(Math.asin(x.doubleValue()));
    }

    public static CalriraReal sinc(CalriraReal x, MathContext mc) throws NumericException {
        CalriraReal result;

        // sinc(0) takes its limit, one; compare matches every zero representation, unlike the
        // reference checks in multiply and divide.
        if (compare(x, CalriraInt.ZERO, mc) == 0) {
            result = CalriraInt.ONE;
        } else {
            try {
                // divide receives the float from sin, so the quotient is rounded to mc; an
                // ArithmeticException from the decimal divide is answered with one.
                result = divide(sin(x, mc), x, mc);
            } catch(ArithmeticException e) {
                result = CalriraInt.ONE;
            }
        }

        return result;
    }

    public static CalriraReal cos(CalriraReal x, MathContext mc) {
        return new CalriraFloat(Math.cos(x.doubleValue()));
    }

    public static CalriraReal arccos(CalriraReal x, MathContext mc) {
        return new CalriraFloat(Math.acos(x.doubleValue()));
    }

    public static CalriraReal tan(CalriraReal x, MathContext mc) {
        return new CalriraFloat(Math.tan(x.doubleValue()));
    }

    public static CalriraReal arctan(CalriraReal x, MathContext mc) {
        return new CalriraFloat(Math.atan(x.doubleValue()));
    }

    public static CalriraReal arctan(CalriraReal n, CalriraReal d, MathContext mc) {
        // Math.atan2 uses the signs of n and d to place the angle in the right quadrant, e.g. n =
        // 1, d = -1 gives 3pi/4 where atan(-1) would give -pi/4.
        return new CalriraFloat(Math.atan2(n.doubleValue(), d.doubleValue()));
    }

    public static CalriraReal arcsec(CalriraReal x, MathContext mc) {
        // arcsec x = arccos(1/x), e.g. x = 2 gives acos(0.5) = pi/3.
        return new CalriraFloat(Math.acos(1/x.doubleValue()));
    }

    public static CalriraReal arccsc(CalriraReal x, MathContext mc) {
        // arccsc x = arcsin(1/x), e.g. x = 2 gives asin(0.5) = pi/6.
        return new CalriraFloat(Math.asin(1/x.doubleValue()));
    }

    public static CalriraReal arccot(CalriraReal x, MathContext mc) {
        // arccot x = arctan(1/x), so negative x gives an angle in (-pi/2, 0).
        return new CalriraFloat(Math.atan(1/x.doubleValue()));
    }

    public static CalriraReal sinh(CalriraReal x, MathContext mc) {
        double val = x.doubleValue();
        // sinh from its exponential definition; for x above about 710 Math.exp(val) overflows and
        // the double result is infinite.
        double sinh = (Math.exp(val) - Math.exp(-val)) / 2;
        return new CalriraFloat(sinh);
    }

    public static CalriraReal csch(CalriraReal x, MathContext mc) {
        double val = x.doubleValue();
        // csch = 1/sinh written as 2/(e^x - e^-x); at x = 0 the denominator is 0.0, so the double
        // result is infinite.
        double csch = 2/(Math.exp(val) - Math.exp(-val));
        return new CalriraFloat(csch);
    }

    public static CalriraReal cosh(CalriraReal x, MathContext mc) {
        double cosh = CalriraFloat.ZERO.doubleValue();
        double val = x.doubleValue();
        // e.g. cosh(0) = (1 + 1)/2 = 1; for finite x the value is at least one.
        cosh = ( Math.exp(val) + Math.exp(-val)) / 2;
        return new CalriraFloat(cosh);
    }

    public static CalriraReal sech(CalriraReal x, MathContext mc) {
        double sech = CalriraFloat.ZERO.doubleValue();
        double val = x.doubleValue();
        // sech = 1/cosh, so it lies in (0, 1] until exp overflows and the quotient becomes 0.
        sech = 2/( Math.exp(val) + Math.exp(-val));
        return new CalriraFloat(sech);
    }

    /***********************************************************/

    public static CalriraBigDecimal div(CalriraBigDecimal a, CalriraBigDecimal b,
                                 MathContext mc) {
        // The decimal quotients in add, subtract, multiply and divide all go through this one
        // call, rounded to mc.
        return a.divide(b, mc);
    }

    /**
     * The difference between divideFloor and divide is that divide()
     * rounds towards zero while divideFloor() rounds down.  -6 div 3
     * should be -2, and -6 divFloor 2 should be -3.
     **/
    public static CalriraInteger divFloor(CalriraInteger a, CalriraInteger b) {
        /* Use machine ints if possible */
        if (a.isInt() && b.isInt()) {
            // Java's int division truncates toward zero, so when the signs differ and the division
            // is inexact one is subtracted, e.g. -7 / 2 = -3 becomes -4, while -6 / 2 = -3 stays.
            final CalriraInt ia = (CalriraInt) a;
            final CalriraInt ib = (CalriraInt) b;

            final int va = ia.getInt();
            // Integer.MIN_VALUE goes to the BigInteger path, where MIN_VALUE / -1 cannot overflow.
            if (va != Integer.MIN_VALUE) {
                final int vb = ib.getInt();
                return (va >= 0) ?
                       ((vb >= 0) ?
                           CalriraInt.construct(va / vb) : /* positive / positive */
                           ((va % vb == 0) ?
                               CalriraInt.construct(va / vb) :
                               CalriraInt.construct((va / vb) - 1)))  :
                               /* positive / negative */
              
                       ((vb < 0) ?
                               CalriraInt.construct(va / vb) : /* negative / negative */
                               ((va % vb == 0) ?
                                   CalriraInt.construct(va / vb) :
                                   CalriraInt.construct((va / vb) - 1)));
                   /* negative / positive */
            }
        }

        // BigInteger path for values outside int or for Integer.MIN_VALUE; divideAndRemainder also
        // truncates toward zero, so the same sign correction follows.
        BigInteger ba = a.getBigInt();
        BigInteger bb = b.getBigInt();

        BigInteger[] results = ba.divideAndRemainder(bb);
      
        if (results[1].equals(BigInteger.ZERO))
            return CalriraInteger.construct(results[0]);
        else {
            // Integer division is complicated by sign issues.
            // Rounding is done so that the remainder and the divisor
            // always have the same sign.
            int signA = ba.signum();
            int signB = bb.signum();
            // e.g. -7 and 2: quotient -3, remainder -1, signs differ, so -4; 7 and -2 likewise go
            // from -3 to -4. Equal signs keep the truncated quotient, which already is the floor.
            if (signA != signB) {
                // If the signs differ, subtract 1 from the quotient
                results[0] = results[0].subtract(BigInteger.ONE);
            }
            return CalriraInteger.construct(results[0]);
        }
    }

    /**
     * Negative values are negated; zero and positive values come back as the same object.
     */
    public static CalriraReal abs(CalriraReal x) {
        if (x.realSignum() < 0)
            return x.negate();
        else
            return x;
    }

    public static CalriraReal abs(CalriraReal x, MathContext mc) {
        if (x.realSignum() < 0)
            return x.negate();
        else
            return x;
    }

    /**
     * Succeeds only for integer kinds whose value fits an int; rationals and floats, even a
     * whole-valued float such as 3.0, throw the shared NotAnIntegerException instance.
     */
    public static int getIntegerValue(CalriraReal a) throws NotAnIntegerException {
        if (a.isCalriraInteger()) {
            return ((CalriraInteger) a).getInt();
        }
        throw NotAnIntegerException.INSTANCE;
    }

    /**
     * Same kind check as getIntegerValue; the range limit comes from getLong.
     */
    public static long getLongValue(CalriraReal a) throws NotAnIntegerException {
        if (a.isCalriraInteger())
            return ((CalriraInteger) a).getLong();
        throw NotAnIntegerException.INSTANCE;
    }

    public static BigInteger getBigIntegerValue(CalriraReal a) 
        throws NotAnIntegerException {

        if (a.isCalriraInteger())
            return ((CalriraInteger) a).getBigInt();
        throw NotAnIntegerException.INSTANCE;
    }

    /**
     * The ints are widened to long before adding, so the sum never overflows, e.g. 2147483647 + 1
     * reaches construct as 2147483648. Only when an operand does not fit an int does getInt throw
     * and the BigInteger sum run.
     */
    public static CalriraInteger addInts(CalriraInteger a, CalriraInteger b) {
        CalriraInteger ans;
        try {
            // First, try int.
            ans = CalriraInteger.construct(
                ((long) a.getInt()) + b.getInt());
        } catch (NotAnIntegerException e) {
            // If int fails, use BigInteger
            ans = CalriraInteger.construct(
                a.getBigInt().add(b.getBigInt()));
        }
        return ans;
    }

    /**
     * Widening to long keeps int-range differences exact, e.g. -2147483648 - 1 = -2147483649.
     */
    public static CalriraInteger subtractInts(CalriraInteger a, CalriraInteger b) {
        CalriraInteger ans;
        try {
            // First, try int.
            ans = CalriraInteger.construct(
                ((long) a.getInt()) - b.getInt());
        } catch (NotAnIntegerException e) {
            // If int fails, use BigInteger
            ans = CalriraInteger.construct(
                a.getBigInt().subtract(b.getBigInt()));
        }
        return ans;
    }

    /**
     * Both paths give -1, 0 or +1: the int path by its ternary and the BigInteger path through
     * compareTo.
     */
    public static int compareInts(CalriraInteger a, CalriraInteger b) {
        int ans;
        try {
            // First, try int.
            final int aa = a.getInt();
            final int bb = b.getInt();
            ans = (aa<bb) ? -1 :  ((aa==bb) ? 0 : +1 );
        } catch (NotAnIntegerException e) {
            // If int fails, use BigInteger
            ans = a.getBigInt().compareTo(b.getBigInt());
        }
        return ans;
    }

    public static CalriraInteger multiplyInts(CalriraInteger a, CalriraInteger b) {
        CalriraInteger ans;
        try {
            // Try Machine integers
            final int aa = a.getInt();
            final int bb = b.getInt();
            // Multiplying by one hands back the other operand object itself, skipping construct.
            if (aa == 1) {
                ans = b;
            } else if (bb == 1) {
                ans = a;
            } else {
                // The long product of two ints cannot overflow, since its magnitude is at most
                // 2^62.
                ans = CalriraInteger.construct(((long) bb) * aa);
            }
        } catch (NotAnIntegerException e) {
            // use BigIntegers
            ans = CalriraInteger.construct(
                a.getBigInt().multiply(b.getBigInt()));
        }
        return ans;
    }

    public static CalriraInteger multiplyInts(CalriraInteger a, CalriraInteger b, CalriraInteger c) {

      // Three-way product taken left to right, e.g. 2, 3, 4 gives (2*3)*4 = 24.
      return multiplyInts(multiplyInts(a, b), c);
    }

    /**
     * Estimates log2 of r for sizing digit counts. A rational gives log2(num) - log2(den), e.g.
     * 3/4 gives 1.585 - 2 = -0.415.
     */
    public static double approxLog2(CalriraReal r) throws NumericException {

        double a;
        if (r.isInt()) {
            int num = ((CalriraInt) r).getInt();
            // An int zero is mapped to 0 to avoid Math.log(0), which is negative infinity.
            a = num == 0 ? 0 : (Math.log(num) / LN_2);
        } else if (r.isCalriraInteger()) {
            double d = ((CalriraInteger) r).getBigInt().doubleValue();
            // A BigInteger past double range converts to infinity, so bitLength - 1 gives the
            // floor of log2 instead, e.g. 2^1100 has bitLength 1101 and yields 1100.
            a = Double.isInfinite(d) ? ((CalriraInteger) r).getBigInt().bitLength() - 1 :
                Math.log(d) / LN_2;
        } else if (r.isFloat()) {
            a = ((CalriraFloat) r).getBigDec().approxLog2();             
       } else if (r.isRational()) {
            CalriraRational rr = (CalriraRational) r;
            CalriraInteger n = rr.getNumerator();
            CalriraInteger d = rr.getDenominator();
            a = approxLog2(n) - approxLog2(d);
        } else {
            throw new NotImplementedException("RealMath.approxLog2 passed invalid argument " +
                r.toString(), true);
        }
        return a;
    }

    /**
     * Exact square root of an integer: a non-negative value gives an integer and a negative one
     * gives the complex 0 + sqrt(-n)i, e.g. -9 gives 0 + 3i; a non-square throws
     * NotAnIntegerException.
     */
    private static Numeric integerSquareRoot(CalriraInteger r)
            throws NotAnIntegerException, NumericException {

        Numeric result;
        if (r.isInt()) {
            int n = r.getInt();
            if (n >= 0) {
                result = integerSquareRoot(n);
            } else {
                result = CalriraComplex.construct(CalriraInt.ZERO, integerSquareRoot(-n));
            }
        } else {
            BigInteger b = r.getBigInt();
            if (b.compareTo(CalriraBigInteger.ZERO) >= 0) {
              result = integerSquareRoot(b);
            } else {
              result = CalriraComplex.construct(CalriraInt.ZERO, integerSquareRoot(b.negate()));
            }
        }

        return result;
    }


    private static CalriraInteger integerSquareRoot(BigInteger b)
        throws NotAnIntegerException {

      // The Heron result rounds down, so squaring it back and comparing with b tests exactness,
      // e.g. b = 50 gives 7 and 49 != 50.
      BigInteger vsqrt = nearestIntegerSquareRoot(b);
      if (vsqrt.multiply(vsqrt).compareTo(b) != 0) {
          throw NotAnIntegerException.INSTANCE;
      }

      return CalriraInteger.construct(vsqrt);
    }

    
  
    /** 
     * Use Heron's algorithm to compute the square root of a big integer.
     * This rounds toward zero.
     */
    private static BigInteger nearestIntegerSquareRoot(BigInteger b) {
      // Set the first guess with a single shift
      BigInteger x1 = CalriraBigInteger.ONE.shiftLeft((b.bitLength()+1)/2);
      // x1 = 2^ceil(bitLength/2) is at least sqrt(b), so the guesses start above the root and
      // decrease; e.g. b = 100 (7 bits) starts at 2^4 = 16 with x2 = 15.
      BigInteger x2 = x1.subtract(CalriraBigInteger.ONE); // Second guess is second

      // Now replace x1 and x2 with Heron's next value for the square root.
      while(x2.compareTo(x1)<0) {
          // The loop stops when a step fails to lower the estimate and returns the last lower
          // value; for b = 100 x2 runs 15, 10, 10 and 10 is returned.
          x1 = x2;
          // Heron's step.
          x2 = x2.multiply(x2).add(b).divide(x2.shiftLeft(1));
      }
               
      return x1;
    }

    /** 
     * Use Heron's algorithm to compute the square root of an int.
     */
    private static int nearestIntegerSquareRoot(int b) {
      // Starts from (b+1)/2, at least sqrt(b) for b >= 0, and stops when a step no longer lowers
      // the estimate; longs keep x1*x1 from overflowing. e.g. b = 10: x1 = 5, then (25+10)/10 = 3,
      // then (9+10)/6 = 3, so 3 is returned.
      long x1 = (b+1L)/2L;
      long x2;
      long result = b;

      // Now replace x1 and x2 with Heron's next value for the square root.
      while(x1<result) {
          result = x1;
          x1 = (x1*x1+b)/(2L*x1); // Heron's step.
      }

      return (int)result;
    }

    /** This takes the small case, where we can use int (and fail quickly) */
    public static CalriraInteger integerSquareRoot(int b) throws NotAnIntegerException {
        // Below answer rounds toward zero. The true answer could be off by one.
        int num = nearestIntegerSquareRoot(b);

        // Just check to make sure it's the true answer
        final int check = num * num;
        // num is at most 46340, so num*num stays in int range; an inexact root such as 3 for 10
        // fails as 9 != 10.
        if (check != b) // Cheap and quick check
            throw NotAnIntegerException.INSTANCE;

        // Return the exact integer answer, which fell out neatly from above.
        return CalriraInteger.construct(num);
    }

    /**
     * Exact n-th root: square roots go through integerSquareRoot, which gives a complex for
     * negative r. Other n reject a negative r unless n is odd, in which case the root of -r is
     * negated, e.g. -27 with n = 3 gives -3.
     */
    private static Numeric integerRoot(CalriraInteger r, int n)
        throws NotAnIntegerException, NumericException {

      Numeric result;
      if (n==2) {
          result = integerSquareRoot(r);
      } else {
         BigInteger b = r.getBigInt();
         if (b.compareTo(CalriraBigInteger.ZERO) >= 0) {
            result = integerRoot(b, n);
         } else {
            if (n %2 != 1)
               throw NotAnIntegerException.INSTANCE;
            else
               result = integerRoot(b.negate(), n).negate();
         }
      }
      return result;
    }

    private static CalriraInteger integerRoot(BigInteger b, int n)
        throws NotAnIntegerException {

      // The estimate is rounded down, so raising it to n and comparing detects an inexact root,
      // e.g. 30 with n = 3 gives 3 and 27 != 30.
      BigInteger vroot = nearestIntegerRoot(b, n);
      if (vroot.pow(n).compareTo(b) != 0) {
          throw NotAnIntegerException.INSTANCE;
      }

      return CalriraInteger.construct(vroot);
    }

    private static BigInteger nearestIntegerRoot(BigInteger b, int n) {

      // The root of zero is zero; the iteration below would divide by zero.
      if (b.signum() == 0)
          return b;

      // The first guess 2^ceil(bitLength/n) is at least the true root; e.g. b = 27 (5 bits), n = 3
      // starts at 2^2 = 4 with x2 = 3, and the next Newton step also gives 3, ending the loop.
      BigInteger BN = BigInteger.valueOf(n);

      // Set the first guess 
      BigInteger x1 = BigInteger.ONE.shiftLeft((b.bitLength()+(n-1))/n);
      BigInteger x2 = x1.subtract(CalriraBigInteger.ONE); // Second guess is second

      // Now replace x1 and x2 with Newton's successive values for the root.
      while(x2.compareTo(x1)<0) {
          x1 = x2;
          // Newton's step.
          x2 = x2.subtract( (x2.pow(n).subtract(b)).divide(x2.pow(n-1).multiply(BN)) );
      }

      // Handle rounding: step down until x1^n does not exceed b.
      while(x1.pow(n).compareTo(b) > 0) {
         // Newton steps with integer division can stop above the floor of the root; stepping down
         // until x1^n <= b gives the floor, which integerRoot then checks for exactness.
         x1 = x1.subtract(BigInteger.ONE);
      }

      return x1;
    }

    /**
     * Uses the shared default NumericMath.mc for any float conversion.
     */
    public static int compare(CalriraReal a, CalriraReal b) {
        return compare(a, b, NumericMath.mc);
    }

    /**
     * Integers and rationals compare exactly by cross-multiplying, e.g. 2 against 7/3 compares 2*3
     * = 6 with 7 and returns -1.
     */
    public static int compare(CalriraReal a, CalriraReal b, MathContext mc) {

      if (a.isCalriraInteger()) {
          CalriraInteger ia = (CalriraInteger) a;
          if (b.isCalriraInteger()) {
              return CalriraInteger.compare((CalriraInteger) a, (CalriraInteger) b);
          }
          if (b.isRational()) {
              final CalriraRational rb = (CalriraRational) b;
              return CalriraInteger.compare(multiplyInts(ia, rb.getDenominator()),
                   rb.getNumerator());
          }

      } else if (a.isRational()) {
          CalriraRational ra = (CalriraRational) a;
          if (b.isCalriraInteger()) {
              CalriraInteger fb = (CalriraInteger) b;
              return CalriraInteger.compare(ra.getNumerator(),
                 multiplyInts(ra.getDenominator(), fb));
          }
          if (b.isRational()) {
              final CalriraRational rb = (CalriraRational) b;
              return CalriraInteger.compare(multiplyInts(ra.getNumerator(),
                                                    rb.getDenominator()),
                                       multiplyInts(rb.getNumerator(),
                                                    ra.getDenominator()));
          }
      } else if ((a.isFloat())&&(b.isFloat())) {
            /* Floating point comparison without converting to rationals */
            final CalriraBigDecimal ba = ((CalriraFloat)a).getBigDec();
            final CalriraBigDecimal bb = ((CalriraFloat)b).getBigDec();
            // Two floats compare their decimals directly, with no conversion.
            return ba.compareTo(bb);
        }

        /* Last chance... try conversion. This is pretty yucky.	 */
        CalriraFloat fa = a.getCalriraFloatValue(mc);
        // Mixed kinds, such as a float against an integer, are converted to floats under mc and
        // compared again, which lands in the float-float branch; the answer is then only as exact
        // as that rounding.
        CalriraFloat fb = b.getCalriraFloatValue(mc);
        return compare(fa, fb, mc);
    }

    /**
     * On a tie the first argument a is returned.
     */
    public static CalriraReal min(CalriraReal a, CalriraReal b, MathContext mc) {
        if (compare(a, b, mc) > 0)
            return b;
        else
            return a;
    }

    /**
     * On a tie a is returned here too, so min and max of equal values give the same object.
     */
    public static CalriraReal max(CalriraReal a, CalriraReal b, MathContext mc) {
        if (compare(a, b, mc) < 0)
            return b;
        else
            return a;
    }

    public static CalriraReal reciprocal(CalriraReal x, MathContext mc)
        throws NumericException {

        // A rational inverts itself through its own reciprocal; any other kind is 1/x through
        // divide, so an integer k becomes the rational 1/k and a float is divided under mc.
        if (x.isRational())
            return ((CalriraRational) x).reciprocal();
        else
            return divide(CalriraInt.ONE, x, mc);
    }

    public static Numeric ln(CalriraReal x, MathContext mc) {
        // Non-negative values use Math.log in double, so zero gives negative infinity; negative
        // values go to ComplexMath.ln, where the real log has no value.
        if (x.realSignum() >= 0)
            return new CalriraFloat(Math.log(x.doubleValue()));
        else
            return ComplexMath.ln(x, mc);
    }

    public static CalriraReal exp(CalriraReal x, MathContext mc)
        throws NumericException {

        // e.g. x = 1000 overflows Math.exp, so power computes E^1000 with CalriraBigDecimal.pow
        // because the exponent is an integer; a non-integer x goes through power's double estimate
        // with its integer and fractional split.
        double exp = Math.exp(x.doubleValue());
        // On underflow or overflow, use the arbitrary-precision power.
        if (exp != 0 && !Double.isInfinite(exp))
            return new CalriraFloat(exp);
        else
            return (CalriraReal) power(E, x, mc);
    }

    public static CalriraInteger floor(CalriraReal x) throws NumericException {
        return floor(x, NumericMath.mc);
    }

    public static CalriraInteger floor(CalriraReal x, MathContext mc)
        throws NumericException {

        CalriraInteger result;
        // floor rounds toward negative infinity; an integer is returned as is.
        if (x.isCalriraInteger()) {
            result = (CalriraInteger) x;
        } else if (x.isRational()) {
            final CalriraRational rx = (CalriraRational) x;
            try {
                // First, try int.
                final int num = rx.getNumerator().getInt();
                final int den = rx.getDenominator().getInt();
                // For a negative numerator, truncating num / den and subtracting one gives the
                // floor of an inexact quotient, e.g. -7/2: -7 / 2 = -3, minus one is -4.
                if (num < 0) {
                    result = CalriraInteger.construct(num / den - 1);
                } else {
                    result = CalriraInteger.construct(num / den);
                }
            } catch (NotAnIntegerException e) {
                // If int fails, use BigInteger
                BigInteger num = rx.getNumerator().getBigInt();
                BigInteger den = rx.getDenominator().getBigInt();
                if (num.signum() == -1)
                    result = CalriraInteger.construct(
                        num.divide(den).subtract(CalriraBigInteger.ONE));
                else
                    result = CalriraInteger.construct(num.divide(den));
            }
        } else if (x.isFloat()) {
            CalriraBigDecimal bd = ((CalriraFloat) x).getBigDec();
            try {
                // toBigIntegerExact succeeds only for whole values such as 3.0; otherwise the
                // fraction is dropped toward zero and negative values move down by one, e.g. -2.5
                // gives -2 and then -3.
                result = CalriraInteger.construct(bd.toBigIntegerExact());
            } catch (ArithmeticException e) {
                // Not an exact integer; toBigInteger() rounds toward zero.
                BigInteger bi = bd.toBigInteger();
                if (bd.signum() == -1)
                    result = CalriraInteger.construct(bi.subtract(CalriraBigInteger.ONE));
                else
                    result = CalriraInteger.construct(bi);
            }
        } else {
            throw new NotImplementedException("Unsupported type in " +
                "RealMath.floor():" + x.getClass().getName(), false);
        }
        return result;
    }

    public static CalriraInteger ceil(CalriraReal x) throws NumericException {
        return ceil(x, NumericMath.mc);
    }

    public static CalriraInteger ceil(CalriraReal x, MathContext mc)
        throws NumericException {

        CalriraInteger result;
        if (x.isCalriraInteger()) {
            result = (CalriraInteger) x;
        } else if (x.isRational()) {
            final CalriraRational rx = (CalriraRational) x;
            try {
                // First, try int.
                final int num = rx.getNumerator().getInt();
                final int den = rx.getDenominator().getInt();
                // ceil mirrors floor: for a negative numerator truncation already rounds up, e.g.
                // -7/2 gives -3; otherwise one is added to the truncated quotient, e.g. 7/2 gives
                // 3 + 1 = 4.
                if (num < 0) {
                    result = CalriraInteger.construct(num / den);
                } else {
                    result = CalriraInteger.construct(num / den + 1);
                }
            } catch (NotAnIntegerException e) {
                // If int fails, use BigInteger
                BigInteger num = rx.getNumerator().getBigInt();
                BigInteger den = rx.getDenominator().getBigInt();
                if (num.signum() == -1)
                    result = CalriraInteger.construct(num.divide(den));
                else
                    result = CalriraInteger.construct(
                        num.divide(den).add(CalriraBigInteger.ONE));
            }
        } else if (x.isFloat()) {
            CalriraBigDecimal bd = ((CalriraFloat) x).getBigDec();
            try {
                result = CalriraInteger.construct(bd.toBigIntegerExact());
            } catch (ArithmeticException e) {
                // Not an exact integer; toBigInteger() rounds toward zero.
                BigInteger bi = bd.toBigInteger();
                // Truncation toward zero already is the ceiling of a negative non-whole value,
                // e.g. -2.5 gives -2; a positive one is raised by one, e.g. 2.5 gives 3.
                if (bd.signum() == -1)
                    result = CalriraInteger.construct(bi);
                else
                    result = CalriraInteger.construct(bi.add(CalriraBigInteger.ONE));
            }
        } else {
            throw new NotImplementedException("Unsupported type in " +
                "RealMath.ceil(): " + x.getClass().getName(), false);
        }
        return result;
    }

    public static CalriraInteger truncate(CalriraReal x, MathContext mc)
        throws NumericException {

        // truncate drops the fraction toward zero for every kind, e.g. -7/2 gives -3 and 2.9 gives
        // 2; Java int division and BigInteger.divide both truncate that way.
        CalriraInteger result;
        if (x.isCalriraInteger()) {
            result = (CalriraInteger) x;
        } else if (x.isRational()) {
            final CalriraRational rx = (CalriraRational) x;
            try {
                // First, try int.
                result = CalriraInteger.construct(
                    rx.getNumerator().getInt() / rx.getDenominator().getInt());
            } catch (NotAnIntegerException e) {
                // If int fails, use BigInteger
                result = CalriraInteger.construct(rx.getNumerator().getBigInt().
                    divide(rx.getDenominator().getBigInt()));
            }
        } else if (x.isFloat()) {
            CalriraBigDecimal bd = ((CalriraFloat) x).getBigDec();
            try {
                result = CalriraInteger.construct(bd.toBigIntegerExact());
            } catch (ArithmeticException e) {
                // toBigInteger discards the fraction, which is the truncated value for both signs.
                result = CalriraInteger.construct(bd.toBigInteger());
            }
        } else {
            throw new NotImplementedException("Unsupported type in " +
                "RealMath.truncate():" + x.getClass().getName(), true);
        }
        return result;
    }

    /**
     * Modulus; the result has the same sign as the divisor.
     */
    public static CalriraReal mod(CalriraReal a, CalriraReal b, MathContext mc)
        throws NumericException {

        // Integer pairs use Java's remainder, whose sign follows the dividend; when a and b differ
        // in sign and the remainder is nonzero, b is added so the sign follows b, e.g. 7 mod -3: 7
        // % -3 = 1, plus -3 gives -2, and -7 mod 3: -1 + 3 = 2.
        CalriraReal result;
        if (a.isInt() && b.isInt()) {
            final int va = ((CalriraInt) a).getInt();
            final int vb = ((CalriraInt) b).getInt();
            if (va >= 0) {
                if (vb > 0) {
                    result = CalriraInt.construct(va % vb);
                } else {
                    int rem = va % vb;
                    result = CalriraInt.construct(rem != 0 ? rem + vb : rem);
                }
            } else if (vb < 0) {
                result = CalriraInt.construct(va % vb);
            } else {
                int rem = va % vb;
                result = CalriraInt.construct(rem != 0 ? rem + vb : rem);
            }
        } else if (a.isCalriraInteger() && b.isCalriraInteger()) {
            BigInteger ba = ((CalriraInteger) a).getBigInt();
            BigInteger bb = ((CalriraInteger) b).getBigInt();
            // BigInteger.mod needs a positive modulus and returns a non-negative result; for a
            // negative modulus the remainder is corrected by adding bb when its sign disagrees.
            if (bb.signum() > 0) {
                result = CalriraInteger.construct(ba.mod(bb));
            } else {
                BigInteger rem = ba.remainder(bb);
                int sr = rem.signum();
                if (sr != 0 && sr != bb.signum())
                    result = CalriraInteger.construct(rem.add(bb));
                else
                    result = CalriraInteger.construct(rem);
            }
        } else {
            // a - b * floor(a/b)
            result = subtract(a, multiply(b, floor(divide(a, b, mc), mc), mc), mc);
            // For rationals and floats the remainder is a - b*floor(a/b), e.g. 7/2 mod 1 = 7/2 -
            // 1*3 = 1/2; a sign that disagrees with b is corrected by adding b.
            int sr = result.realSignum();
            int sb = b.realSignum();
            if (sr != 0 && sr != sb) {
                result = add(b, result, mc);
            }

            // Rounding may leave a float result outside the range
            // between zero and the divisor; clamp it to zero.
            if (result.isFloat()) {
                // A float result whose sign matches b is kept only if it lies between zero and b,
                // e.g. with b = 1.0 a rounded result of 1.0000000001 becomes zero; a zero or
                // wrong-signed float is replaced by CalriraFloat.ZERO too.
                int sr2 = result.realSignum();
                if (sr2 != 0 && sr2 == sb) {
                    if (sb == 1) {
                        if (compare(CalriraFloat.ZERO, result, mc) > 0 ||
                            compare(result, b, mc) > 0)
                            result = CalriraFloat.ZERO;
                    } else if (compare(CalriraFloat.ZERO, result, mc) < 0 ||
                               compare(result, b, mc) < 0) {
                        result = CalriraFloat.ZERO;
                    }
                } else {
                    result = CalriraFloat.ZERO;
                }
            }
        }
        return result;
    }

    /**
     * Formats any real in a float layout: a float is formatted directly, while other kinds are
     * first converted to a float under a context built from digits, format and rounding.
     */
    public static String formatAsFloat(CalriraReal x, int digits, int exponent,
                                       int format, int rounding) {
        if (x.isFloat())
            return doFormatAsFloat((CalriraFloat) x, digits, exponent, format, rounding);
        else {
            // The working precision never falls below two digits.
            int precision = Math.max(digits, 2);
            if (format == 3) {
                // Add enough working digits to hold the integer part of the value.
                try {
                    // Format 3 needs room for the integer part as well, e.g. x = 12345 with digits
                    // = 2: log2 is about 13.6, divided by 3.32 gives 4.1, ceil 5, plus 2 + 2 makes
                    // 9 working digits. A NumericException from approxLog2 keeps the minimum
                    // precision.
                    int needed = (int) Math.ceil(approxLog2(abs(x)) / LOG2_10) + digits + 2;
                    if (needed > precision)
                        precision = needed;
                } catch (NumericException e) { }
            }
            return formatAsFloat(x, digits, exponent, format, rounding,
                new MathContext(precision, format, false, rounding));
        }
    }

    /**
     * Takes a context built by the caller; only a non-float is converted under mc, since a float
     * is formatted as it stands.
     */
    public static String formatAsFloat(CalriraReal x, int digits, int exponent,
                                       int format, int rounding, MathContext mc) {
        if (x.isFloat())
            return doFormatAsFloat((CalriraFloat) x, digits, exponent, format, rounding);
        else
            return doFormatAsFloat(x.getCalriraFloatValue(mc), digits, exponent,
                format, rounding);
    }

    public static String formatDivideBy(CalriraReal a, CalriraReal b, int digits,
                                        int exponent, int format, int rounding)
        throws NumericException {

        int precision = Math.max(digits, 2);
        // Same sizing as formatAsFloat but for the quotient: log2|a| - log2|b| estimates log2 of
        // a/b before dividing, e.g. 10^6 / 3 gives 19.93 - 1.58 = 18.35, divided by 3.32 gives
        // 5.5, so 6 + digits + 2.
        if (format == 3) {
            // Add enough working digits to hold the integer part of the quotient.
            int needed = (int) Math.ceil((approxLog2(abs(a)) - approxLog2(abs(b)))
                / LOG2_10) + digits + 2;
            if (needed > precision)
                precision = needed;
        }
        return formatDivideByInternal(a, b, digits, exponent, format, rounding,
            new MathContext(precision, format, false, rounding));
    }

    private static String formatDivideByInternal(CalriraReal a, CalriraReal b,
                                                 int digits, int exponent,
                                                 int format, int rounding,
                                                 MathContext mc)
        throws NumericException {

        // The division runs under the sized mc, and an exact rational result is converted to a
        // float under the same context before formatting.
        return doFormatAsFloat(divide(a, b, mc).getCalriraFloatValue(mc), digits,
            exponent, format, rounding);
    }

    private static String doFormatAsFloat(CalriraFloat f, int digits, int exponent,
                                          int format, int rounding) {
        CalriraBigDecimal bd = f.getBigDec();
        // intPlaces is the raw count of places before the decimal point as reported by
        // getIntPlacesRaw.
        int intPlaces = bd.getIntPlacesRaw();
        if (format == 0) {
            // Format 0 prints plainly when the integer part fits in digits, spending the rest on
            // fraction places, e.g. 123.456 with digits = 6 has 3 integer places and gets 3 after
            // the point. The second test fails only when intPlaces is negative; a failing value
            // falls through to the last branch.
            int fracPlaces = digits - intPlaces;
            if (intPlaces <= digits && (fracPlaces < 0 ? 0 : fracPlaces) <= digits) {
                return bd.format(-1, digits - intPlaces, -1, exponent, 1, rounding);
            }
        }

        String result;
        if (format == 3) {
            result = bd.format(-1, digits, -1, -1, 1, rounding);
        } else if (format == 2) {
            // Engineering notation: 1 to 3 digits before the decimal point.
            int lead = bd.getIntPlacesRaw() % 3;
            // lead is intPlaces mod 3, and a value of 0 or less is raised by 3, giving 1 to 3
            // leading digits; e.g. 5 integer places give lead 2, so digits = 6 leaves 4 places, as
            // in 12.3456e3. Negative place counts are clamped to zero.
            int places = digits - (lead <= 0 ? lead + 3 : lead);
            result = bd.format(-1, places < 0 ? 0 : places, -1, exponent, format,
                rounding);
        } else {
            // Any other format, and format 0 when the plain layout does not fit, passes digits - 1
            // places with exponent argument 0 and format 1, so digits counts the leading digit
            // too.
            result = bd.format(-1, digits - 1, -1, 0, 1, rounding);
        }
        return result;
    }

    public static CalriraInteger divInts(CalriraInteger a, CalriraInteger b) {
        CalriraInteger ans;
        // Truncating quotient, unlike divFloor: -7 and 2 give -3. The long cast lets
        // Integer.MIN_VALUE / -1 produce 2147483648 without overflow.
        try {
            // First, try int.
            ans = CalriraInteger.construct(
                ((long) a.getInt()) / b.getInt());
        } catch (NotAnIntegerException e) {
            // If int fails, use BigInteger
            ans = CalriraInteger.construct(
                a.getBigInt().divide(b.getBigInt()));
        }
        return ans;
    }

    /** Limits x to the range between the two bounds, in either order. */
    public static CalriraReal clamp(CalriraReal x, CalriraReal bound1, CalriraReal bound2) {
        CalriraReal upper;
        CalriraReal lower;
        // The bounds are ordered first, so clamp(5, 10, 0) and clamp(5, 0, 10) agree; a value
        // below lower becomes lower, then one above upper becomes upper, e.g. clamp(12, 10, 0)
        // gives 10. The comparisons use NumericMath.mc.
        if (compare(bound1, bound2) > 0) {
            upper = bound1;
            lower = bound2;
        } else {
            upper = bound2;
            lower = bound1;
        }

        // On a tie x itself is kept rather than the bound object.
        CalriraReal result = (compare(x, lower) >= 0) ? x : lower;
        return (compare(result, upper) <= 0) ? result : upper;
    }

}
