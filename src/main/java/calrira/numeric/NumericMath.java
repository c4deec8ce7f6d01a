package calrira.numeric;

import calrira.errors.NotAnIntegerException;
import calrira.errors.NotRealException;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * A collection of static methods that perform operations on Numeric objects.
 */
public class NumericMath {
  /**
   * Math context that rounds up.
   */
  static MathContext ROUND_CEILING;

  /**
   * Math context that rounds down.
   */
  static MathContext ROUND_FLOOR;

  /**
   * Default math context -- 20 digit precision (arbitrary) that rounds normally
   */
  static MathContext mc;

  /**
   * Same value as HALF_PI_DOUBLE, held as a CalriraFloat so it can be passed straight into Numeric
   * arithmetic.
   */
  public static final CalriraFloat HALF_PI = new CalriraFloat(1.5707963267948966);
  public static final double HALF_PI_DOUBLE = 1.5707963267948966;
  private static final int MC_FORM = 1;

  /**
   * Math context that rounds up to the limit of machine precision
   */
  final static MathContext MACHINE_ROUND_CEILING = new MathContext(14, MC_FORM, false, BigDecimal.ROUND_CEILING);

  /**
   * Math context that rounds down to the limit of machine precision
   */
  static MathContext MACHINE_ROUND_FLOOR = new MathContext(14, MC_FORM, false, BigDecimal.ROUND_FLOOR);

  /**
   * Math context that rounds to the limit of machine precision
   */
  static MathContext MACHINE_ROUND = new MathContext(17, MC_FORM, false, BigDecimal.ROUND_HALF_UP);

  static {
    // Fills mc, ROUND_FLOOR and ROUND_CEILING. Until this runs they are null, and every wrapper
    // that takes no MathContext reads mc.
    setPrecision(20);
  }

  /**
   * Sets the working precision for all floating point operations. Note that
   * this is a *global* option and will affect the results of all floating point
   * computations.
   */
  public static void setPrecision(int prec) {

    // The three working contexts share one precision and differ only in rounding mode. The
    // MACHINE_ contexts above are fixed and do not follow this setting.
    mc = new MathContext(prec, MC_FORM, false, BigDecimal.ROUND_HALF_UP);
    ROUND_FLOOR = new MathContext(prec, MC_FORM, false, BigDecimal.ROUND_FLOOR);
    ROUND_CEILING = new MathContext(prec, MC_FORM, false, BigDecimal.ROUND_CEILING);
  }

  /**
   * Gets the working precision for all floating point operations. Note that
   * this is a _global_ option and will affect the results of all floating point
   * computations.
   */
  public static int getPrecision() {

    return mc.getDigits();
  }

  /** Addition */
  public static Numeric add(Numeric a, Numeric b) throws NumericException {

    return add(a, b, mc);
  }

  /** Addition */
  public static Numeric add(Numeric a, Numeric b, MathContext m)
      throws NumericException {

    // Dispatch rule shared by the binary operations: two reals go to RealMath. If neither operand
    // is an interval, the pair goes to ComplexMath, which also covers a real mixed with a complex.
    // Any interval operand sends the call to RealIntervalMath.
    if (a.isReal() && b.isReal())
      return RealMath.add((CalriraReal) a, (CalriraReal) b, m);
    else if (!a.isInterval() && !b.isInterval()) {
      return ComplexMath.add(a, b, m);
    } else
      return RealIntervalMath.add(a, b, m);
  }

  /** Subtraction */
  public static Numeric subtract(Numeric a, Numeric b) throws NumericException {

    return subtract(a, b, mc);
  }

  /** Subtraction */
  public static Numeric subtract(Numeric a, Numeric b, MathContext m)
      throws NumericException {

    if (a.isReal() && b.isReal())
      return RealMath.subtract((CalriraReal) a, (CalriraReal) b, m);
    else if (!a.isInterval() && !b.isInterval()) {
      return ComplexMath.subtract(a, b, m);
    } else
      return RealIntervalMath.subtract(a, b, m);
  }

  /** Multiplication */
  public static Numeric multiply(Numeric a, Numeric b) throws NumericException {

    return multiply(a, b, mc);
  }

  /** Multiplication */
  public static Numeric multiply(Numeric a, Numeric b, MathContext m)
      throws NumericException {

    if (a.isReal() && b.isReal())
      return RealMath.multiply((CalriraReal) a, (CalriraReal) b, m);
    else if (!a.isInterval() && !b.isInterval()) {
      return ComplexMath.multiply(a, b, m);
    } else
      return RealIntervalMath.multiply(a, b, m);
  }

  /** Multiplication */
  public static Numeric multiply(Numeric a, Numeric b, Numeric c, MathContext m)
      throws NumericException {

    // Evaluated as (a*b)*c, so the result is rounded to m after each of the two products.
    return multiply(multiply(a, b, m), c, m);
  }

  /** Division */
  public static Numeric divide(Numeric a, Numeric b) throws NumericException {

    return divide(a, b, mc);
  }

  /** Division */
  public static Numeric divide(Numeric a, Numeric b, MathContext m)
      throws NumericException {

    if (a.isReal() && b.isReal())
      return RealMath.divide((CalriraReal) a, (CalriraReal) b, m);
    else if (!a.isInterval() && !b.isInterval()) {
      return ComplexMath.divide(a, b, m);
    } else
      return RealIntervalMath.divide(a, b, m);
  }

  /** Exponentiation */
  public static Numeric power(Numeric a, Numeric b) throws NumericException {

    return power(a, b, mc);
  }

  /** Exponentiation */
  public static Numeric power(Numeric a, Numeric b, MathContext m)
      throws NumericException {

    // Same dispatch as add. sqrt and the ONE_HALF powers used by the inverse hyperbolic functions
    // take this path too.
    if (b.isReal() && a.isReal())
      return RealMath.power((CalriraReal) a, (CalriraReal) b, m);
    else if (!b.isInterval() && !a.isInterval()) {
      return ComplexMath.power(a, b, m);
    } else
      return RealIntervalMath.power(a, b, m);
  }

  /** Square root */
  public static Numeric sqrt(Numeric a, MathContext m) throws NumericException {

    // Goes through power, so a negative real or a complex takes whichever branch power dispatches
    // to.
    return power(a, CalriraRational.ONE_HALF, m);
  }

  /**
   * Returns true if a is a real number and less than 0
   */
  public static boolean isNegative(Numeric a) throws NotRealException,
      NotImplementedException, OverlapException {

    // Complex and interval inputs throw rather than return false.
    if (!a.isReal())
      throw NotRealException.INSTANCE;
    else
      return ((CalriraReal) a).realSignum() < 0;
  }

  /**
   * Returns true if a is a real number and greater than 0
   */
  public static boolean isPositive(Numeric a) throws NotRealException,
      NotImplementedException, OverlapException {

    if (!a.isReal())
      throw NotRealException.INSTANCE;
    else
      return ((CalriraReal) a).realSignum() > 0;
  }

  /**
   * Compares the Calrira Reals a and b. Returns -1 if a < b, 0 if a == b, and 1
   * if a > b. Throws a NotRealException if a or b is not a real number.
   */
  public static int compare(Numeric a, Numeric b) throws NotRealException,
      NotImplementedException, OverlapException {

    return compare(a, b, mc);
  }

  /**
   * Compares the Calrira Reals a and b. Returns -1 if a < b, 0 if a == b, and 1
   * if a > b. Throws a NotRealException if a or b is not a real number.
   */
  public static int compare(Numeric a, Numeric b, MathContext m)
      throws NotRealException, NotImplementedException, OverlapException {

    int result = 0;
    // Reals return -1, 0 or 1. Two complex numbers only return 0, when both parts are equal; any
    // other complex pair throws. A complex mixed with a real also throws.
    if (a.isReal() && b.isReal()) {
      result = RealMath.compare((CalriraReal) a, (CalriraReal) b, m);
    } else if (!a.isInterval() && !b.isInterval()) {
      if (a.isComplex() && b.isComplex()) {
        CalriraComplex ca = (CalriraComplex) a;
        CalriraComplex cb = (CalriraComplex) b;

        // The part comparisons use the global mc, not the m passed in.
        if (RealMath.compare(ca.getReal(), cb.getReal(), mc) != 0
            || RealMath.compare(ca.getImag(), cb.getImag(), mc) != 0)
          throw new NotRealException(
              "Arguments to compare were unequal complex numbers.");
      } else {
        throw new NotRealException("Arguments to compare were not real.");
      }
    } else
      result = RealIntervalMath.compare(a, b, m);
    // Left at 0 only in the equal-complex case.
    return result;
  }

  /** Floor function. */
  public static Numeric floor(Numeric a) throws NumericException {

    return floor(a, mc);
  }

  /** Floor function. */
  public static Numeric floor(Numeric a, MathContext m) throws NumericException {

    // Complex inputs throw NotImplementedException.
    if (a.isReal())
      return RealMath.floor((CalriraReal) a, m);
    else if (a.isInterval())
      return RealIntervalMath.floor((RealInterval) a, m);
    else
      throw new NotImplementedException(
          "Unsupported type in NumericMath.floor():" + a.getClass().getName(),
          false);
  }

  /** Modulus function. Returns a mod b */
  public static Numeric mod(Numeric a, Numeric b) throws NumericException {

    return mod(a, b, mc);
  }

  /** Modulus function. Returns a mod b */
  public static Numeric mod(Numeric a, Numeric b, MathContext m)
      throws NumericException {

    if (a.isReal() && b.isReal())
      return RealMath.mod((CalriraReal) a, (CalriraReal) b, m);
    else if (!a.isInterval() && !b.isInterval()) {
      // Computes a - b*floor(a/b). floor accepts only reals and intervals, so this works only when
      // the complex quotient a/b comes out real. Any other quotient makes floor throw.
      return subtract(a, multiply(b, floor(divide(a, b, m), m), m), m);
    } else
      return RealIntervalMath.mod(a, b, m);
  }

  /** Ceiling function. */
  public static Numeric ceil(Numeric a) throws NumericException {

    return ceil(a, mc);
  }

  /** Ceiling function. */
  public static Numeric ceil(Numeric a, MathContext m) throws NumericException {

    if (a.isReal())
      return RealMath.ceil((CalriraReal) a, m);
    else if (a.isInterval())
      return RealIntervalMath.ceil((RealInterval) a, m);
    else
      throw new NotImplementedException(
          "Unsupported type in NumericMath.ceil(): " + a.getClass().getName(),
          false);
  }

  /** Truncate function. */
  public static Numeric truncate(Numeric a) throws NumericException {

    return truncate(a, mc);
  }

  /** Truncate function. */
  public static Numeric truncate(Numeric a, MathContext m)
      throws NumericException {

    if (a.isReal())
      return RealMath.truncate((CalriraReal) a, m);
    else if (a.isInterval())
      return RealIntervalMath.truncate((RealInterval) a, m);
    else
      throw new NotImplementedException(
          "Unsupported type in NumericMath.truncate():" + a.getClass().getName(),
          true);
  }

  /** Round to the nearest integer */
  public static Numeric round(Numeric a, MathContext m) throws NumericException {
    // Integers return as they are, skipping the add-and-floor pass. Every other value is floored
    // after adding RealMath.half, so it must be real or an interval, or floor throws.
    if (a.isCalriraInteger()) return ((CalriraInteger) a);
    else return floor(add(a, RealMath.half, m), m);
  }

  /** Round to the nearest integer */
  public static Numeric round(Numeric a) throws NumericException {

    return round(a, mc);
  }

  /** Round to the nearest multiple of the second argument. */

  public static Numeric round(Numeric a, Numeric b) throws NumericException {
    // All three steps use the global precision. Example: a = 17, b = 5 gives 17/5 = 3.4, which
    // rounds to 3, so the result is 15.
    Numeric q = divide(a, b);
    q = round(q);

    q = multiply(q, b);
    return q;
  }

  /**
   * Absolute value of a number. Does the Right Thing for Reals and Intervals.
   */
  public static Numeric abs(Numeric a) throws NumericException {

    return abs(a, mc);
  }

  /**
   * Absolute value of a number. Does the Right Thing for Reals and Intervals.
   */
  public static Numeric abs(Numeric a, MathContext m) throws NumericException {

    // Complex values go to ComplexMath.abs. Only types that are none of real, interval or complex
    // reach the throw.
    if (a.isReal())
      return RealMath.abs((CalriraReal) a, m);
    else if (a.isInterval())
      return RealIntervalMath.abs((RealInterval) a, m);
    else if (a.isComplex())
      return ComplexMath.abs((CalriraComplex) a, m);
    else
      throw new NotImplementedException("Can't take absolute value of "
          + a.toString(), true);
  }

  /**
   * Magnitude of a number. Does the Right Thing for Reals and Intervals.
   */
  public static Numeric magnitude(Numeric a) throws NumericException {

    return magnitude(a, mc);
  }

  /**
   * Magnitude of a number. Does the Right Thing for Reals and Intervals.
   */
  public static Numeric magnitude(Numeric a, MathContext m)
      throws NumericException {

    if (a.isReal())
      a = RealMath.abs((CalriraReal) a, m);
    else {
      if (a.isInterval())
        a = RealIntervalMath.magnitude((RealInterval) a, m);
      else if (a.isComplex())
        a = ComplexMath.abs((CalriraComplex) a, m);
      else
        throw new NotImplementedException(
            "Can't take magnitude of " + a.toString(), true);
    }
    return a;
  }

  /**
   * Mignitude of a number. Does the Right Thing for Reals and Intervals.
   */
  public static Numeric mignitude(Numeric a) throws NumericException {

    return mignitude(a, mc);
  }

  /**
   * Mignitude of a number. Does the Right Thing for Reals and Intervals.
   */
  public static Numeric mignitude(Numeric a, MathContext m)
      throws NumericException {

    if (a.isReal())
      a = RealMath.abs((CalriraReal) a, m);
    else {
      if (a.isInterval())
        a = RealIntervalMath.mignitude((RealInterval) a, m);
      else if (a.isComplex())
        a = ComplexMath.abs((CalriraComplex) a, m);
      else
        throw new NotImplementedException(
            "Can't take mignitude of " + a.toString(), true);
    }
    return a;
  }

  /**
   * Get a value whether or not a CalriraInteger (or other Numeric) fits into a
   * long primitive type without truncating.
   */
  public static boolean fitsIntoLong(Numeric a) {

    // False for every non-integer, including values of other types that hold a whole number.
    if (a.isCalriraInteger())
      return ((CalriraInteger) a).fitsIntoLong();
    else
      return false;
  }

  /** Get a long representation of this integer */
  public static long getLongValue(Numeric a) throws NotAnIntegerException {

    // Only a CalriraInteger passes. The range check is a separate step, done by fitsIntoLong.
    if (!a.isCalriraInteger())
      throw NotAnIntegerException.INSTANCE;
    else
      return ((CalriraInteger) a).getLong();
  }

  /**
   * Get a value whether or not a CalriraInteger (or other Numeric) fits into an
   * int primitive type without truncating.
   */
  public static boolean fitsIntoInt(Numeric a) {

    if (a.isCalriraInteger())
      return ((CalriraInteger) a).fitsIntoInt();
    else
      return false;
  }

  /** Get an int representation of this integer */
  public static int getIntegerValue(Numeric a) throws NotAnIntegerException {

    if (!a.isCalriraInteger())
      throw NotAnIntegerException.INSTANCE;
    else
      return ((CalriraInteger) a).getInt();
  }

  /**
   * Get a value whether or not a CalriraInteger (or other Numeric) fits into a
   * short primitive type without truncating.
   */
  public static boolean fitsIntoShort(Numeric a) {

    if (a.isCalriraInteger())
      return ((CalriraInteger) a).fitsIntoShort();
    else
      return false;
  }

  /** Get a short representation of this integer */
  public static short getShortValue(Numeric a) throws NotAnIntegerException {

    if (!a.isCalriraInteger())
      throw NotAnIntegerException.INSTANCE;
    else
      return ((CalriraInteger) a).getShort();
  }

  /**
   * Get a value whether or not a CalriraInteger (or other Numeric) fits into a
   * byte primitive type without truncating.
   */
  public static boolean fitsIntoByte(Numeric a) {

    if (a.isCalriraInteger())
      return ((CalriraInteger) a).fitsIntoByte();
    else
      return false;
  }

  /** Get a byte representation of this integer */
  public static byte getByteValue(Numeric a) throws NotAnIntegerException {

    if (!a.isCalriraInteger())
      throw NotAnIntegerException.INSTANCE;
    else
      return ((CalriraInteger) a).getByte();
  }

  /** Get a BigInteger representation of this integer */
  public static BigInteger getBigIntegerValue(Numeric a)
      throws NotAnIntegerException {

    if (!a.isCalriraInteger()) {
      throw NotAnIntegerException.INSTANCE;
    } else
      return ((CalriraInteger) a).getBigInt();
  }

  /** Get a BigDecimal representation of this real */
  public static BigDecimal getBigDecimalValue(Numeric a) throws NotRealException {

    // Converts at the global precision mc, whatever precision the caller is using.
    return a.getCalriraFloatValue(mc).getBigDec().toBigDecimal();
  }

  /** Get a CalriraInteger representation of this number */
  public static CalriraInteger getCalriraIntegerValue(Numeric a)
      throws NotAnIntegerException {

    if (!a.isCalriraInteger())
      throw NotAnIntegerException.INSTANCE;
    else
      return (CalriraInteger) a;
  }

  /** Get a CalriraReal representation of this number */
  public static CalriraReal getCalriraRealValue(Numeric a) throws NotRealException {

    if (!a.isReal())
      throw NotRealException.INSTANCE;
    else
      return (CalriraReal) a;
  }

  /** Get a rational representation of this number */
  public static CalriraReal getCalriraRationalValue(Numeric a)
      throws NotRealException, InvalidDenominatorException {

    // Uses the global precision mc.
    return a.getCalriraRationalValue(mc);
  }

  /** Natural logarithm */
  public static Numeric ln(Numeric a) throws NumericException {

    return ln(a, mc);
  }

  /** Natural logarithm */
  public static Numeric ln(Numeric a, MathContext m) throws NumericException {

    if (a.isReal())
      return RealMath.ln((CalriraReal) a, m);
    else if (a.isComplex())
      return ComplexMath.ln((CalriraComplex) a, m);
    else if (a.isInterval())
      return RealIntervalMath.ln((RealInterval) a, m);
    else
      throw new NotImplementedException(
          "NumericMath: invalid argument to ln[" + a + "]", false);
  }

  /** Logarithm function -- log(a, base) */
  public static Numeric log(Numeric a, Numeric base) throws NumericException {

    return log(a, base, mc);
  }

  /** Logarithm function -- log(a, base) */
  public static Numeric log(Numeric a, Numeric base, MathContext m)
      throws NumericException {

    // ln(base) is computed once and divides every branch below. It is taken before a's type is
    // checked, so a bad base fails first.
    Numeric b = ln(base, m);
    Numeric result;

    if (a.isReal()) {
      // This branch only applies when a is real. The quotient can still be complex if ln of base
      // or of a is complex.
      result = divide(ln(a, m), b, m);
      // See if we want to round it

      if (!result.isComplex()
          && (base.isCalriraInteger() || base.isRational())
          && (a.isCalriraInteger() || a.isRational())) {
        Numeric approxResult;
        // Snaps a nearly integral quotient to an exact value. Example: ln 8 / ln 2 may come out
        // slightly off 3; round gives 3, 2^3 equals 8, so the exact 3 is kept. The test runs at
        // the global precision, not m.
        approxResult = round(result);
        try {
          int compValue = compare(power(base, approxResult), a);
          // Only an exact match replaces the result, so an integer is never substituted for a
          // genuinely non-integral logarithm.
          if (compValue == 0)
            result = approxResult;
          else if (result.isReal() && (((CalriraReal) result).realSignum() != 0)) {
            // Tries to snap to 1/n instead, and only when the base is rational. Example: log(2,
            // 1/8) is near -1/3. Rounding gives 0, and (1/8)^0 is not 2. The reciprocal rounds to
            // -3, and 2^-3 equals 1/8, so the result becomes exactly -1/3.
            if (base.isRational()) {
              Numeric recip = reciprocal(result);
              approxResult = round(recip);
              try {
                // An n of zero would give 1/0 in the reciprocal, so it is rejected before the
                // power test.
                if (compare(approxResult, CalriraInt.ZERO) != 0
                    && compare(power(a, approxResult), base) == 0)
                  result = reciprocal(approxResult);
              } catch (NotImplementedException e) {
                // Keep the unrounded result
              } catch (ArithmeticException ae) {
                // Keep the unrounded result
              }
            }
          }
        } catch (OverlapException e) {
          // Keep the unrounded result
        }
      }

    } else if (a.isComplex())
      result = divide(ComplexMath.ln((CalriraComplex) a, m), b, m);
    else if (a.isInterval())
      result = divide(RealIntervalMath.ln((RealInterval) a, m), b, m);
    else
      throw new NotImplementedException("NumericMath: invalid argument to log["
          + a + "]", false);

    return result;
  }

  /** Exponential function */
  public static Numeric exp(Numeric a) throws NumericException {

    return exp(a, mc);
  }

  /** Exponential function */
  public static Numeric exp(Numeric a, MathContext m) throws NumericException {

    // Complex arguments are evaluated without m.
    if (a.isReal())
      return RealMath.exp((CalriraReal) a, m);
    else if (a.isComplex())
      return ComplexMath.exp((CalriraComplex) a);
    else if (a.isInterval())
      return RealIntervalMath.exp((RealInterval) a, m);
    else
      throw new NotImplementedException(
          "NumericMath: invalid argument to exp[" + a + "]", false);
  }

  /** Sine function */
  public static Numeric sin(Numeric a) throws NumericException {

    return sin(a, mc);
  }

  /** Sine function */
  public static Numeric sin(Numeric a, MathContext m) throws NumericException {

    if (a.isReal())
      return RealMath.sin((CalriraReal) a, m);
    else if (a.isComplex())
      return ComplexMath.sin((CalriraComplex) a, m);
    else if (a.isInterval())
      return RealIntervalMath.sin((RealInterval) a, m);
    else
      throw new NotImplementedException("NumericMath: invalid argument to sin["
          + a + "]", false);
  }

  /** Cosine function */
  public static Numeric cos(Numeric a) throws NumericException {

    return cos(a, mc);
  }

  /** Cosine function */
  public static Numeric cos(Numeric a, MathContext m) throws NumericException {

    if (a.isReal())
      return RealMath.cos((CalriraReal) a, m);
    else if (a.isComplex())
      return ComplexMath.cos((CalriraComplex) a, m);
    else if (a.isInterval())
      return RealIntervalMath.cos((RealInterval) a, m);
    else
      throw new NotImplementedException("NumericMath: invalid argument to cos["
          + a + "]", false);
  }

  /** Tangent function */
  public static Numeric tan(Numeric a) throws NumericException {

    return tan(a, mc);
  }

  /** Tangent function */
  public static Numeric tan(Numeric a, MathContext m) throws NumericException {

    if (a.isReal())
      return RealMath.tan((CalriraReal) a, m);
    else if (a.isComplex())
      return ComplexMath.tan((CalriraComplex) a, m);
    else if (a.isInterval())
      return RealIntervalMath.tan((RealInterval) a, m);
    else
      throw new NotImplementedException("NumericMath: invalid argument to tan["
          + a + "]", false);
  }

  /** Arctangent function */
  public static Numeric arctan(Numeric a) throws NumericException {

    return arctan(a, mc);
  }

  /** 2-arg Arctangent function */
  public static Numeric arctan(Numeric a, Numeric a1) throws NumericException {

    return arctan(a, a1, mc);
  }

  /** Arctangent function */
  public static Numeric arctan(Numeric a, MathContext m) throws NumericException {

    if (a.isReal())
      return RealMath.arctan((CalriraReal) a, m);
    else if (a.isComplex())
      return ComplexMath.arctan((CalriraComplex) a, m);
    else if (a.isInterval())
      return RealIntervalMath.arctan((RealInterval) a, m);
    else
      throw new NotImplementedException(
          "NumericMath: invalid argument to arctan[" + a + "]", false);
  }

  /** 2-arg Arctangent function */
  public static Numeric arctan(Numeric a, Numeric a1, MathContext m)
      throws NumericException {

    if (a.isReal() && a1.isReal()) {
      return RealMath.arctan((CalriraReal) a, (CalriraReal) a1, m);
    } else if (a.isInterval() || a1.isInterval()) {
      return RealIntervalMath.arctan(a, a1, m);
    } else
      throw new NotImplementedException(
          "NumericMath: invalid argument to arctan[" + a + ", " + a1 + "]", false);
  }

  /** Arcsine function */
  public static Numeric arcsin(Numeric a) throws NumericException {

    return arcsin(a, mc);
  }

  /** Arcsine function */
  public static Numeric arcsin(Numeric a, MathContext m) throws NumericException {

    Numeric result;
    if (a.isReal()) {
      // The range test uses doubleValue. Reals with |a| <= 1 stay real; larger ones, such as
      // arcsin(2), go to the complex result.
      if (RealMath.abs((CalriraReal) a, m).doubleValue() <= 1.)
        result = RealMath.arcsin((CalriraReal) a, m);
      else
        result = ComplexMath.arcsin(a, m);
    } else if (a.isComplex())
      result = ComplexMath.arcsin((CalriraComplex) a, m);
    else if (a.isInterval())
      result = RealIntervalMath.arcsin((RealInterval) a, m);
    else
      throw new NotImplementedException(
          "NumericMath: invalid argument to arcsin[" + a + "]", false);
    return result;
  }

  /** Arccosine function */
  public static Numeric arccos(Numeric a) throws NumericException {

    return arccos(a, mc);
  }

  /** Arccosine function */
  public static Numeric arccos(Numeric a, MathContext m) throws NumericException {

    Numeric result;
    if (a.isReal()) {
      // Same range split as arcsin: |a| <= 1 stays real, anything beyond becomes complex.
      if (RealMath.abs((CalriraReal) a, m).doubleValue() <= 1.)
        result = RealMath.arccos((CalriraReal) a, m);
      else
        result = ComplexMath.arccos(a, m);
    } else if (a.isComplex())
      result = ComplexMath.arccos((CalriraComplex) a, m);
    else if (a.isInterval())
      result = RealIntervalMath.arccos((RealInterval) a, m);
    else
      throw new NotImplementedException(
          "NumericMath: invalid argument to arccos[" + a + "]", false);
    return result;
  }

  /** Arccosecant function */
  public static Numeric arccsc(Numeric a) throws NumericException {

    return arccsc(a, mc);
  }

  /** Arccosecant function */
  public static Numeric arccsc(Numeric a, MathContext m) throws NumericException {

    Numeric result;
    if (a.isReal()) {
      // The real domain is the reverse of arcsin: |a| >= 1 stays real, and inputs strictly between
      // -1 and 1 give a complex result.
      if (RealMath.abs((CalriraReal) a, m).doubleValue() >= 1.)
        result = RealMath.arccsc((CalriraReal) a, m);
      else
        result = ComplexMath.arccsc(a, m);
    } else if (a.isComplex())
      result = ComplexMath.arccsc((CalriraComplex) a, m);
    else
      throw new NotImplementedException(
          "NumericMath: invalid argument to arccsc[" + a + "]", false);
    return result;
  }

  /** Arcsecant function */
  public static Numeric arcsec(Numeric a) throws NumericException {

    return arcsec(a, mc);
  }

  /** Arcsecant function */
  public static Numeric arcsec(Numeric a, MathContext m) throws NumericException {

    Numeric result;
    if (a.isReal()) {
      // Same range split as arccsc.
      if (RealMath.abs((CalriraReal) a, m).doubleValue() >= 1.)
        result = RealMath.arcsec((CalriraReal) a, m);
      else
        result = ComplexMath.arcsec(a, m);
    } else if (a.isComplex())
      result = ComplexMath.arcsec(a, m);
    else
      throw new NotImplementedException(
          "NumericMath: invalid argument to arcsec[" + a + "]", false);
    return result;
  }

  /** Arccotangent function */
  public static Numeric arccot(Numeric a) throws NumericException {

    return arccot(a, mc);
  }

  /** Arccotangent function */
  public static Numeric arccot(Numeric a, MathContext m) throws NumericException {

    Numeric result;
    if (a.isReal()) {
      if (RealMath.abs((CalriraReal) a, m).doubleValue() <= 1.5707963267948966)
        result = RealMath.arccot((CalriraReal) a, m);
      else
        result = ComplexMath.arccot(a, m);
    } else if (a.isComplex())
      result = ComplexMath.arccot((CalriraComplex) a, m);
    else
      throw new NotImplementedException(
          "NumericMath: invalid argument to arccot[" + a + "]", false);
    return result;
  }

  /** Hyperbolic sine function, sinh(a). */
  public static Numeric sinh(Numeric a) throws NumericException {

    return sinh(a, mc);
  }

  /** Hyperbolic sine function, sinh(a). */
  public static Numeric sinh(Numeric a, MathContext m) throws NumericException {

    Numeric result;
    // Reals go to RealMath. Every other type uses (e^a - e^-a)/2. There is no explicit type check
    // here, so an unsupported type fails inside exp or negate.
    if (a.isReal())
      result = RealMath.sinh((CalriraReal) a, m);
    else {
      Numeric ep = exp(a, m);
      Numeric em = exp(negate(a), m);
      Numeric sub = subtract(ep, em, m);
      Numeric div = divide(sub, CalriraInt.TWO, m);
      result = div;
    }
    return result;
  }

  /** Inverse hyperbolic sine function, arcsinh(a). */
  public static Numeric arcsinh(Numeric a) throws NumericException {

    return arcsinh(a, mc);
  }

  /** Inverse hyperbolic sine function, arcsinh(a). */
  public static Numeric arcsinh(Numeric a, MathContext m)
      throws NumericException {

    Numeric result;
    // ln(a + sqrt(a^2 + 1)) is used for every type, reals included, with no RealMath shortcut.
    Numeric a2 = power(a, CalriraInt.TWO, m);
    Numeric term = add(CalriraInt.ONE, a2, m);
    term = power(term, CalriraRational.ONE_HALF, m);
    Numeric argument = add(a, term, m);
    result = ln(argument, m);
    return result;
  }

  /** Hyperbolic cosecant function */
  public static Numeric csch(Numeric a) throws NumericException {

    return csch(a, mc);
  }

  /** Hyperbolic cosecant function, csch(a) */
  public static Numeric csch(Numeric a, MathContext m) throws NumericException {

    Numeric result;
    if (a.isReal())
      result = RealMath.csch((CalriraReal) a, m);
    else {
      Numeric ep = exp(a, m);
      Numeric em = exp(negate(a), m);
      Numeric sub = subtract(ep, em, m);
      Numeric div = divide(CalriraInt.TWO, sub, m);
      result = div;
    }
    return result;
  }

  /** Inverse hyperbolic cosecant function, arccsch(a) */
  public static Numeric arccsch(Numeric a) throws NumericException {

    return arccsch(a, mc);
  }

  /** Inverse hyperbolic cosecant function, arccsch(a) */
  public static Numeric arccsch(Numeric a, MathContext m)
      throws NumericException {

    Numeric result;
    // arccsch(a) is computed as arcsinh(1/a), so a = 0 fails in reciprocal before any logarithm is
    // taken.
    a = reciprocal(a, m);
    Numeric a2 = power(a, CalriraInt.TWO, m);
    Numeric term = add(CalriraInt.ONE, a2, m);
    term = sqrt(term, m);
    Numeric argument = add(term, a, m);
    result = ln(argument, m);
    return result;
  }

  /** Hyperbolic cosine function, cosh(a). */
  public static Numeric cosh(Numeric a) throws NumericException {

    return cosh(a, mc);
  }

  /** Hyperbolic cosine function, cosh(a). */
  public static Numeric cosh(Numeric a, MathContext m) throws NumericException {

    Numeric result;
    if (a.isReal())
      result = RealMath.cosh((CalriraReal) a, m);
    else {
      // (e^a + e^-a)/2 for non-reals.
      Numeric ep = exp(a, m);
      Numeric em = exp(negate(a), m);
      Numeric sum = add(ep, em, m);
      Numeric div = divide(sum, CalriraInt.TWO, m);
      result = div;
    }
    return result;
  }

  /** Inverse Hyperbolic cosine function, arccosh(a). */
  public static Numeric arccosh(Numeric a) throws NumericException {

    return arccosh(a, mc);
  }

  /** Inverse Hyperbolic cosine function, arccosh(a). */
  public static Numeric arccosh(Numeric a, MathContext m)
      throws NumericException {

    Numeric result;
    // Takes two separate square roots instead of sqrt(a^2 - 1). This keeps the principal branch
    // below -1. For a = -2 the product is sqrt(-3)*sqrt(-1) = -sqrt(3), so the result is ln(2 +
    // sqrt 3) + i*pi. Taking sqrt(3) instead would give ln(2 - sqrt 3) + i*pi.
    Numeric tplus1 = add(a, CalriraInt.ONE, m);
    tplus1 = power(tplus1, CalriraRational.ONE_HALF, m);
    Numeric tminus1 = subtract(a, CalriraInt.ONE, m);
    tminus1 = power(tminus1, CalriraRational.ONE_HALF, m);
    Numeric argument = add(a, multiply(tminus1, tplus1, m), m);
    result = ln(argument, m);
    return result;
  }

  /** Hyperbolic secant function */
  public static Numeric sech(Numeric a) throws NumericException {

    return sech(a, mc);
  }

  /** Hyperbolic secant function, sech(a). */
  public static Numeric sech(Numeric a, MathContext m) throws NumericException {

    Numeric result;
    if (a.isReal())
      result = RealMath.sech((CalriraReal) a, m);
    else {
      Numeric ep = exp(a, m);
      Numeric em = exp(negate(a), m);
      Numeric sum = add(ep, em, m);
      Numeric div = divide(CalriraInt.TWO, sum, m);
      result = div;
    }
    return result;
  }

  /** Inverse hyperbolic secant function, arcsech(a). */
  public static Numeric arcsech(Numeric a) throws NumericException {

    return arcsech(a, mc);
  }

  /** Inverse hyperbolic secant function, arcsech(a). */
  public static Numeric arcsech(Numeric a, MathContext m)
      throws NumericException {

    Numeric result;
    // arcsech(a) is computed as arccosh(1/a) with the same two-root product. Here the reciprocal
    // is taken at the global precision.
    a = reciprocal(a); // We call the non-precision version
    Numeric tplus1 = add(CalriraInt.ONE, a, m);
    tplus1 = sqrt(tplus1, m);
    Numeric tminus1 = subtract(a, CalriraInt.ONE, m);
    tminus1 = sqrt(tminus1, m);
    Numeric argument = add(multiply(tminus1, tplus1), a, m);
    result = ln(argument, m);
    return result;
  }

  /** Hyperbolic tangent function, tanh(a). */
  public static Numeric tanh(Numeric a) throws NumericException {

    return tanh(a, mc);
  }

  /** Hyperbolic tangent function, tanh(a). */
  public static Numeric tanh(Numeric a, MathContext m) throws NumericException {

    // Computed as sinh/cosh, so both are evaluated in full. Where cosh is zero, the division
    // fails.
    Numeric s = sinh(a, m);
    Numeric c = cosh(a, m);
    return divide(s, c, m);
  }

  /** Inverse hyperbolic tangent function, arctanh(a). */
  public static Numeric arctanh(Numeric a) throws NumericException {

    return arctanh(a, mc);
  }

  /** Inverse hyperbolic tangent function, arctanh(a). */
  public static Numeric arctanh(Numeric a, MathContext m)
      throws NumericException {

    // Uses 1/2*(ln(1+a) - ln(1-a)). At a = 1 or a = -1 one of the logarithms is ln 0.
    Numeric n1 = add(CalriraInt.ONE, a, m);
    Numeric n2 = subtract(CalriraInt.ONE, a, m);
    Numeric l1 = ln(n1, m);
    Numeric l2 = ln(n2, m);
    Numeric diff = subtract(l1, l2);
    return multiply(CalriraRational.ONE_HALF, diff, m);
  }

  /** Hyperbolic cotangent function */
  public static Numeric coth(Numeric a) throws NumericException {

    return coth(a, mc);
  }

  /** Hyperbolic cotangent function, coth(a). */
  public static Numeric coth(Numeric a, MathContext m) throws NumericException {

    Numeric r;
    // Uses (e^(2a) + 1)/(e^(2a) - 1). At a = 0 the denominator is zero.
    r = multiply(a, CalriraInt.TWO, m);
    r = exp(r, m);
    Numeric x = add(r, CalriraInt.ONE, m);
    Numeric y = subtract(r, CalriraInt.ONE, m);
    return divide(x, y, m);
  }

  /** Inverse Hyperbolic cotangent function, arccoth(a). */
  public static Numeric arccoth(Numeric a) throws NumericException {

    return arccoth(a, mc);
  }

  /** Inverse Hyperbolic cotangent function, arccoth(a). */
  public static Numeric arccoth(Numeric a, MathContext m)
      throws NumericException {

    // arccoth(a) is computed as arctanh(1/a), so a = 0 fails in reciprocal.
    Numeric a2 = reciprocal(a);
    Numeric n1 = add(CalriraInt.ONE, a2, m);
    Numeric n2 = subtract(CalriraInt.ONE, a2, m);
    Numeric l1 = ln(n1, m);
    Numeric l2 = ln(n2, m);
    Numeric diff = subtract(l1, l2);
    return multiply(CalriraRational.ONE_HALF, diff, m);
  }

  /** Cosecant function */
  public static Numeric csc(Numeric a) throws NumericException {

    return csc(a, mc);
  }

  /** Cosecant function */
  public static Numeric csc(Numeric a, MathContext m) throws NumericException {

    Numeric r;
    r = sin(a, m);
    // 1/sin(a). Wherever sin(a) is zero, what happens depends on divide.
    return divide(CalriraInt.ONE, r, m);
  }

  /** Secant function */
  public static Numeric sec(Numeric a) throws NumericException {

    return sec(a, mc);
  }

  /** Secant function */
  public static Numeric sec(Numeric a, MathContext m) throws NumericException {

    Numeric r;
    r = cos(a, m);
    return divide(CalriraInt.ONE, r, m);
  }

  /** Cotangent function */
  public static Numeric cot(Numeric a) throws NumericException {

    return cot(a, mc);
  }

  /** Cotangent function */
  public static Numeric cot(Numeric a, MathContext m) throws NumericException {

    Numeric r;
    r = tan(a, m);
    return divide(CalriraInt.ONE, r, m);
  }

  /** Unary negation -- -a */
  public static Numeric negate(Numeric a) throws NumericException {

    Numeric result;
    if (a.isReal())
      result = ((CalriraReal) a).negate();
    else if (a.isComplex())
      result = ((CalriraComplex) a).negate();
    else if (a.isInterval())
      result = ((RealInterval) a).negate();
    else
      throw new NotImplementedException("NumericMath: invalid argument to negate["
          + a + "]", true);
    return result;
  }

  /** Unary reciprocation -- 1/a. Wrapper. */
  public static Numeric reciprocal(Numeric a) throws NumericException {

    return reciprocal(a, mc);
  }

  /** Unary reciprocation -- 1/a. Wrapper. */
  public static Numeric reciprocal(Numeric a, MathContext m)
      throws NumericException {

    Numeric result;
    // Complex values go through the general divide as 1/a.
    if (a.isReal())
      result = RealMath.reciprocal((CalriraReal) a, m);
    else if (a.isInterval())
      result = RealIntervalMath.reciprocal((RealInterval) a, m);
    else
      result = divide(CalriraInt.ONE, a, m);
    return result;
  }

  /** Sinc function, sin(a)/a */
  public static Numeric sinc(Numeric a) throws NumericException {

    return sinc(a, mc);
  }

  /** Sinc function, sin(a)/a */
  public static Numeric sinc(Numeric a, MathContext m) throws NumericException {

    Numeric result;
    if (a.isReal())
      result = RealMath.sinc((CalriraReal) a, m);
    else if (a.isComplex())
      result = ComplexMath.sinc((CalriraComplex) a, m);
    else if (a.isInterval())
      result = RealIntervalMath.sinc((RealInterval) a, m);
    else
      throw new NotImplementedException("NumericMath: invalid argument to sinc["
          + a + "]", false);
    return result;
  }

  /** Extract the real part of a Numeric */

  public static Numeric realPart(Numeric a) throws NumericException {

    // Reals pass through unchanged.
    if (a.isReal()) {
    } else if (a.isComplex()) {
      a = ((CalriraComplex) a).getReal();
    } else
      throw new NotImplementedException("NumericMath: invalid argument to negate["
          + a + "]", false);
    return a;
  }

  /** Extract the imaginary part of a Numeric */

  public static Numeric imaginaryPart(Numeric a) throws NumericException {

    CalriraReal result;
    if (a.isReal()) {
      // Every real has a zero imaginary part.
      result = CalriraInt.ZERO;
    } else if (a.isComplex()) {
      result = ((CalriraComplex) a).getImag();
    } else
      throw new NotImplementedException("NumericMath: invalid argument to Im["
          + a + "]", false);
    return result;
  }

  /** Extract the complex conjugate of a Numeric */

  public static Numeric conjugate(Numeric a) throws NumericException {

    // A real is its own conjugate and is returned unchanged.
    if (a.isReal()) {
    } else if (a.isComplex()) {
      a = ((CalriraComplex) a).conjugate();
    } else
      throw new NotImplementedException("NumericMath: invalid argument to conjugate["
          + a + "]", false);
    return a;
  }

  /** Approximate log base 2 of a number */
  public static double approxLog2(Numeric a) throws NumericException {

    if (a.isReal())
      return RealMath.approxLog2((CalriraReal) a);
    else
      throw new NotImplementedException(
          "RealMath.approxLog2 passed non-real argument " + a.toString(), true);
  }

  /**
   * Return the infimum (smallest value) of an interval, or the value itself
   */

  public static Numeric infimum(Numeric a) {

    // Non-intervals pass through unchanged, so this is also safe to call on a plain real.
    if (a.isInterval())
      a = ((RealInterval) a).getLower();
    return a;
  }

  /**
   * Return the supremum (largest value) of an interval, or the value itself
   */

  public static Numeric supremum(Numeric a) {

    if (a.isInterval())
      a = ((RealInterval) a).getUpper();
    return a;
  }

  /**
   * Return the main part of an interval, or the value itself if it is not an
   * interval.
   */

  public static Numeric main(Numeric a) {

    if (a.isInterval())
      a = ((RealInterval) a).getMain();
    return a;
  }

  /**
   * Return the signum (sign) of a number.
   */

  public static Numeric signum(Numeric a) throws NumericException {

    Numeric result;

    if (a.isReal()) {
      int m = ((CalriraReal) a).realSignum();
      result = CalriraInt.construct(m);
    } else if (a.isComplex()) {
      result = ComplexMath.signum((CalriraComplex) a);
    } else if (a.isInterval()) {
      RealInterval ii = (RealInterval) a;
      // getMain may be null. In that case the result is a two-ended interval of signs; for
      // example, [-2, 3] gives [-1, 1].
      CalriraReal main = ii.getMain();
      if (main == null)
        result = RealInterval.construct(signum(ii.getLower()),
            signum(ii.getUpper()));
      else
        result = RealInterval.construct(signum(ii.getLower()), signum(main),
            signum(ii.getUpper()));
    } else
      throw new NotImplementedException(
          "Unsupported type in NumericMath.signum():" + a.getClass().getName(),
          false);

    return result;
  }

  /**
   * Intersect two intervals
   */

  public static Numeric intersection(Numeric a, Numeric b)
      throws NotImplementedException, NumericException {

    return intersection(a, b, mc);
  }

  /**
   * Intersect two intervals
   */

  public static Numeric intersection(Numeric a, Numeric b, MathContext m)
      throws NotImplementedException, NumericException {

    // When one side is an interval, RealIntervalMath handles it, with the interval passed first.
    if (a.isInterval()) {
      a = RealIntervalMath.intersection((RealInterval) a, b, m);
    } else if (b.isInterval()) {
      a = RealIntervalMath.intersection((RealInterval) b, a, m);
    } else {
      try {
        int c = compare(a, b);

        // Two non-intervals intersect only when equal, and then a is returned. Unequal values,
        // non-reals and overlaps all fall through to the throw.
        if (c == 0)
          return a; // Return equal value

        // Not equal.

      } catch (NotRealException e) {
        // Fall through into exception, below
      } catch (OverlapException e) {
      }
      
      throw new NotImplementedException("Intersection of " + a + " and " + b
          + " is empty set (which is not implemented yet.)", false);
    }
    return a;
  }

  /**
   * Take the union of two intervals or reals
   */

  public static Numeric union(Numeric a, Numeric b) throws NotImplementedException,
      NumericException {

    return union(a, b, mc);
  }

  /**
   * Take the union of two intervals or reals
   */

  public static Numeric union(Numeric a, Numeric b, MathContext m)
      throws NotImplementedException, NumericException {

    if (a.isInterval()) {
      a = RealIntervalMath.union((RealInterval) a, b, m);
    } else if (b.isInterval()) {
      a = RealIntervalMath.union((RealInterval) b, a, m);
    } else {
      // just a and b
      try {
        // Two unequal reals become the interval from the smaller to the larger. For example,
        // union(3, 1) gives [1, 3].
        int c = compare(a, b);

        // Equal reals return a rather than a zero-width interval.
        if (c == 0)
          return a; // Return equal value

        if (c < 0) {
          a = RealInterval.construct(a, b, m);
        } else {
          a = RealInterval.construct(b, a, m);
        }
      } catch (NotRealException | OverlapException e) {
        throw new NotImplementedException("Union of " + a + " and " + b
            + " is not implemented yet.", true);
      }
    }
    return a;
  }

  /**
   * Return the minimum of two numbers
   */

  public static Numeric min(Numeric a, Numeric b) throws NotImplementedException,
      NumericException {

    return min(a, b, mc);
  }

  /**
   * Return the minimum of two numbers
   */

  public static Numeric min(Numeric a, Numeric b, MathContext m)
      throws NotImplementedException, NumericException {

    if (a.isInterval()) {
      a = RealIntervalMath.min((RealInterval) a, b, m);
    } else if (b.isInterval()) {
      a = RealIntervalMath.min((RealInterval) b, a, m);
    } else {
      // just a and b, reals
      try {
        // On a tie a is returned. A NotRealException from compare is not caught and passes to the
        // caller.
        int c = compare(a, b, m);
        if (c > 0)
          a = b;
      } catch (OverlapException e) {
        throw new NotImplementedException("NumericMath.min:  "
            + "Unexpected OverlapException:\n  " + e, true);
      }
    }
    return a;
  }

  /**
   * Return the maximum of two numbers
   */

  public static Numeric max(Numeric a, Numeric b) throws NotImplementedException,
      NumericException {

    return max(a, b, mc);
  }

  /**
   * Return the maximum of two numbers
   */

  public static Numeric max(Numeric a, Numeric b, MathContext m)
      throws NotImplementedException, NumericException {

    if (a.isInterval()) {
      a = RealIntervalMath.max((RealInterval) a, b, m);
    } else if (b.isInterval()) {
      a = RealIntervalMath.max((RealInterval) b, a, m);
    } else {
      // just a and b, reals
      try {
        int c = compare(a, b, m);
        // On a tie a is returned. A NotRealException from compare is not caught and passes to the
        // caller.
        if (c < 0)
          a = b;
      } catch (OverlapException e) {
        throw new NotImplementedException("NumericMath.max:  "
            + "Unexpected OverlapException:\n  " + e, true);
      }
    }
    return a;
  }

  /**
   * "Divide numbers" for the purpose of formatting, such as "xyz miles per hour"
   * where one term is a real and the other an interval. The RealMath version of
   * this takes two CalriraReals.
   */

  public static String formatDivideBy(Numeric a, Numeric b, int digits,
      int minLiteralPlaces, int outputFormat, int roundingMode)
      throws NumericException {

    String res;
    // The branch order matters here. An interval or complex a is handled by a's own formatter,
    // whatever b is. A real a with a non-real b falls through to the final else.
    if (a.isReal() && b.isReal()) {
      res = RealMath.formatDivideBy((CalriraReal) a, (CalriraReal) b, digits,
          minLiteralPlaces, outputFormat, roundingMode);
    } else if (a.isInterval()) {
      res = ((RealInterval) a).formatDivideBy(a, b, digits, minLiteralPlaces,
          outputFormat, roundingMode);
    } else if (a.isComplex()) {
      res = ((CalriraComplex) a).formatDivideBy(a, b, digits, minLiteralPlaces,
          outputFormat, roundingMode);
    } else {
      // b is not real; just format the quotient as a float.
      // Output format 3 is the fixed format.
      if (outputFormat == 3)
        throw new NotRealException("NumericMath.formatDivideBy: "
            + "When formatting " + a.toString() + " could not format in "
            + "'FIXED' format to non-real value " + b.toString()
            + "\nWhen formatting to non-real types, use formatSig, "
            + "formatSci, or formatEng functions.");

      // The division uses the global precision mc.
      Numeric c = divide(a, b);
      res = formatAsFloat(c, digits, minLiteralPlaces, outputFormat, roundingMode);
    }
    return res;
  }

  /**
   * Format the value as a real -- No conversion to scientific notation or
   * anything else.
   */

  public static String formatAsFloat(Numeric n, int digits, int minLiteralPlaces,
      int outputFormat, int roundingMode) throws NotImplementedException {

    // The context's precision is raised to at least 2, so digits of 0 or 1 still yield a two-digit
    // context. The digits argument itself is passed on unchanged.
    return formatAsFloat(n, digits, minLiteralPlaces, outputFormat, roundingMode,
        new MathContext(Math.max(digits, 2), outputFormat, false, roundingMode));
  }

  /**
   * Format the value as a real -- No conversion to scientific notation or
   * anything else.
   */

  public static String formatAsFloat(Numeric n, int digits, int minLiteralPlaces,
      int outputFormat, int roundingMode, MathContext m)
      throws NotImplementedException {

    String res;
    if (n.isReal()) {
      res = RealMath.formatAsFloat((CalriraReal) n, digits, minLiteralPlaces,
          outputFormat, roundingMode, m);
    } else if (n.isInterval()) {
      RealInterval i = (RealInterval) n;
      res = i.formatAsFloat(digits, minLiteralPlaces, outputFormat);
    } else if (n.isComplex()) {
      res = ((CalriraComplex) n).formatAsFloat(digits, minLiteralPlaces,
          outputFormat, roundingMode, m);
    } else
      throw new NotImplementedException("NumericMath.formatAsFloat:  "
          + "Arguments type not implemented for " + n.toString(), false);
    return res;
  }

  /**
   * Clamp a number to the range supplied. If it's an interval, then clamp it
   * as an interval, using all arguments.
   */
  public static Numeric clamp(Numeric a, Numeric min, Numeric max)
      throws NumericException {

    // The limits must both be real before a is examined. Only a is allowed to be an interval.
    if (!min.isReal() || !max.isReal())
      throw new NotRealException(
          "NumericMath.clamp: limits to clamp are not real: " + min + ", "
              + max);
    CalriraReal fmin = (CalriraReal) min;
    CalriraReal fmax = (CalriraReal) max;

    Numeric res;
    if (a.isReal()) {
      res = RealMath.clamp((CalriraReal) a, fmin, fmax);
    } else if (a.isInterval()) {
      // Intervals are clamped at the global precision mc.
      res = RealIntervalMath.clamp((RealInterval) a, fmin, fmax, mc);
    } else
      throw new NotRealException(
          "NumericMath.clamp  Argument 1 to clamp is not real: " + a);

    return res;
  }
}
