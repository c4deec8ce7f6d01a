package calrira.function;

import calrira.errors.ConformanceException;
import calrira.errors.NotAnIntegerException;
import calrira.errors.NotRealException;
import calrira.expr.BasicListExpression;
import calrira.expr.BasicStringExpression;
import calrira.expr.EnumeratingExpression;
import calrira.expr.Environment;
import calrira.expr.EvaluationConformanceException;
import calrira.expr.EvaluationException;
import calrira.expr.EvaluationNumericException;
import calrira.expr.Expression;
import calrira.expr.CalriraEnumeration;
import calrira.expr.InvalidArgumentException;
import calrira.expr.InvalidChildException;
import calrira.expr.ListExpression;
import calrira.expr.StringExpression;
import calrira.expr.UnitExpression;
import calrira.java.JavaArray;
import calrira.numeric.CalriraInt;
import calrira.numeric.CalriraInteger;
import calrira.numeric.CalriraRational;
import calrira.numeric.CalriraReal;
import calrira.numeric.InvalidDenominatorException;
import calrira.numeric.Numeric;
import calrira.numeric.NumericException;
import calrira.numeric.NumericMath;
import calrira.numeric.OverlapException;
import calrira.security.SecurityHelper;
import calrira.units.Unit;
import calrira.units.UnitMath;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Random;

public class BuiltinFunctionSource extends BasicFunctionSource {

    /**
     * Shared by every randomInt overload, so the whole class draws from one generator.
     */
    static final Random random = new Random();

    /**
     * Each of these accessors accepts only a UnitExpression and throws the shared exception
     * instance for anything else. Any range or integrality check is left to the matching UnitMath
     * method.
     */
    public static long getLongValue(final Expression expr) throws NotAnIntegerException {
        if (!(expr instanceof UnitExpression)) {
            throw NotAnIntegerException.INSTANCE;
        }

        return UnitMath.getLongValue(((UnitExpression) expr).getUnit());
    }

    public static int getIntegerValue(final Expression expr) throws NotAnIntegerException {
        if (!(expr instanceof UnitExpression)) {
            throw NotAnIntegerException.INSTANCE;
        }

        return UnitMath.getIntegerValue(((UnitExpression) expr).getUnit());
    }

    public static CalriraRational getRationalValue(final Expression expr) throws NotAnIntegerException {
        if (!(expr instanceof UnitExpression)) {
            throw NotAnIntegerException.INSTANCE;
        }

        return UnitMath.getRationalValue(((UnitExpression) expr).getUnit());
    }


    public static short getShortValue(final Expression expr) throws NotAnIntegerException {
        if (!(expr instanceof UnitExpression)) {
            throw NotAnIntegerException.INSTANCE;
        }

        return UnitMath.getShortValue(((UnitExpression) expr).getUnit());
    }


    public static byte getByteValue(final Expression expr) throws NotAnIntegerException {
        if (!(expr instanceof UnitExpression)) {
            throw NotAnIntegerException.INSTANCE;
        }

        return UnitMath.getByteValue(((UnitExpression) expr).getUnit());
    }


    public static BigInteger getBigIntegerValue(final Expression expr) throws NotAnIntegerException {
        if (!(expr instanceof UnitExpression)) {
            throw NotAnIntegerException.INSTANCE;
        }

        return UnitMath.getBigIntegerValue(((UnitExpression) expr).getUnit());
    }

    public static BigDecimal getBigDecimalValue(final Expression expr) throws NotRealException {
        if (!(expr instanceof UnitExpression)) {
            throw NotRealException.INSTANCE;
        }

        return UnitMath.getBigDecimalValue(((UnitExpression) expr).getUnit());
    }

    public static CalriraInteger getCalriraIntegerValue(final Expression expr) throws NotAnIntegerException {
        if (!(expr instanceof UnitExpression)) {
            throw NotAnIntegerException.INSTANCE;
        }

        return UnitMath.getCalriraIntegerValue(((UnitExpression) expr).getUnit());
    }


    public static CalriraReal getCalriraRealValue(final Expression expr) throws NotRealException {
        if (!(expr instanceof UnitExpression)) {
            throw NotRealException.INSTANCE;
        }

        return UnitMath.getCalriraRealValue(((UnitExpression) expr).getUnit());
    }


    /**
     * The type check and the NotRealException come from getCalriraRealValue.
     */
    public static double getDoubleValue(final Expression expr) throws NotRealException {
        return getCalriraRealValue(expr).doubleValue();
    }


    public static Numeric getNumericValue(final Expression expr) throws NotRealException {
        if (!(expr instanceof UnitExpression)) {
            throw NotRealException.INSTANCE;
        }

        return UnitMath.getNumericValue(((UnitExpression) expr).getUnit());
    }

    /**
     * Unlike the numeric accessors, this returns the unit with its dimensions intact. A non-unit
     * is reported with an InvalidArgumentException that carries the offending expression.
     */
    public static Unit getUnitValue(final Expression expr) throws InvalidArgumentException {
        if (!(expr instanceof UnitExpression)) {
            throw new InvalidArgumentException("Argument is not a unit.", expr);
        }

        return ((UnitExpression) expr).getUnit();
    }

    /**
     * Three shapes are accepted. A string is encoded as UTF-8. A Java array whose component type
     * is byte is returned as its backing object. A list is converted element by element through
     * getByteValue. Any other type is an InvalidArgumentException.
     */
    public static byte[] getByteArrayValue(final Expression expr) throws InvalidArgumentException, UnsupportedEncodingException, NotAnIntegerException, InvalidChildException {
        byte[] ret;

        if (expr instanceof StringExpression) {
            ret = ((StringExpression) expr).getString().getBytes("UTF8");
        } else if (expr instanceof JavaArray &&
                            ((JavaArray) expr).getComponentType() == byte.class) {
            ret = (byte[]) ((JavaArray) expr).getObject();
        } else if (expr instanceof ListExpression) {
            final ListExpression l = (ListExpression) expr;
            final int count = l.getChildCount();
            ret = new byte[count];
            for (int i = 0; i < count; i++) {
                // A list element that is not a unit fails the whole conversion with
                // NotAnIntegerException, thrown from getByteValue.
                ret[i] = getByteValue(l.getChild(i));
            }
        } else {
            throw new InvalidArgumentException("Argument " + expr + " cannot be turned into a byte array.",
                                                      expr);
        }

        return ret;
    }


    /**
     * Get the value of this expression as an exact rational number.
     * Throws InvalidArgumentException if the expression is not a unit.
     */
    public static Unit getCalriraRationalValue(final Expression expr) throws InvalidArgumentException, NotRealException, InvalidDenominatorException {
        if (!(expr instanceof UnitExpression)) {
            throw new InvalidArgumentException("Argument is not a unit.", expr);
        }

        return UnitMath.getCalriraRationalValue(((UnitExpression) expr).getUnit());
    }

    /**
     * Return true if the expression is a unit whose scale is a rational
     * number.
     */
    public static boolean isRational(final Expression expr) {
        // A non-unit is never rational.
        if (expr instanceof UnitExpression) {
            return ((UnitExpression) expr).getUnit().getScale().isRational();
        }

        return false;
    }


    /**
     Return true if the expression is a unit that is less than zero.
      Return false if not a unit, or the unit is 0 or greater, or if the
      comparison fails.
    */

    public static boolean isNegativeUnit(final Expression expr) {
        // Comparison failures are swallowed so that callers always get a plain boolean.
        try {
            if (expr instanceof UnitExpression) {
                return UnitMath.isNegative(((UnitExpression) expr).getUnit());
            }
        } catch (NumericException | OverlapException e) {
        }

        return false;
    }


    /**
     * A non-unit is never reported as non-dimensionless.
     */
    public static boolean isNonDimensionlessUnit(final Expression expr) {
        return (expr instanceof UnitExpression) &&
                       !UnitMath.isDimensionless(((UnitExpression) expr).getUnit());
    }


//========================================================================
//  Random number functions
//========================================================================

    public static CalriraInteger randomInt(final CalriraInteger c) {
        // Returns a random integer in [0, c). The int path is tried first. If getInt throws
        // NotAnIntegerException, the BigInteger path is used instead.
        CalriraInteger ret;

        try {
            ret = CalriraInt.construct(randomInt(c.getInt()));
        } catch (NotAnIntegerException nai) {
            ret = CalriraInteger.construct(randomInt(c.getBigInt()));
        }

        return ret;
    }


    /**
     * Returns a uniformly distributed int in [0, c) for positive c. A c of 0 passes the
     * power-of-two test, since -0 & 0 == 0, and yields 0.
     */
    public static int randomInt(final int c) {
        int bits, val;
        if ((-c & c) == c) { // i.e., c is a power of 2
            // The unsigned shift drops the sign bit, leaving 31 random bits in [0, 2^31).
            bits = random.nextInt() >>> 1;
            // For a power of two, the top bits of the draw are used: (c * bits) >> 31 scales [0,
            // 2^31) onto [0, c). With c = 8 and bits = 2^30 the result is 4. The long cast keeps
            // the product from overflowing.
            val = (int) ((c * (long) bits) >> 31);
        } else {
            // A plain bits % c would favour small values whenever 2^31 is not a multiple of c.
            // Draws from the incomplete last block are therefore rejected.
            do {
                bits = random.nextInt() >>> 1;
                // bits - val is the start of the block of size c that holds bits. The loop test
                // overflows to a negative value exactly when that block runs past
                // Integer.MAX_VALUE, so such draws are retried.
                val = bits % c;
            } while (bits - val + (c - 1) < 0);
        }

        return val;
    }

    /**
     * Rejection sampling: each pass draws len random bits, giving [0, 2^len), and retries any
     * value >= c. For positive c, c >= 2^(len-1), so at least half the draws are kept. With c =
     * 10, len is 4, draws cover 0..15, and 0..9 are accepted. c must be positive for the loop to
     * end.
     */
    public static BigInteger randomInt(final BigInteger c) {
        final int len = c.bitLength();
        BigInteger ret;
        do {
            ret = new BigInteger(len, random);
        } while (ret.compareTo(c) >= 0);

        return ret;
    }


//=================================================================
//  Helper methods for the below functions
//=================================================================

    private static String toHex(final byte[] bytes) {
        // Each byte becomes exactly two hex digits, so the capacity is twice the byte count.
        final StringBuffer hex = new StringBuffer(bytes.length * 2);

        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xff reads the byte as unsigned, so byte -1 gives 255 rather than -1.
            final int val = bytes[i] & 0xff;
            // Integer.toHexString drops leading zeros, so a value below 16 is padded. Byte 10
            // becomes "0a" and not "a".
            if (val < 0x10) {
                hex.append("0");
            }
            hex.append(Integer.toHexString(val));
        }

        return hex.toString();
    }


    /**
     * Reads the bytes as an unsigned big-endian number by way of hex. The bytes {0x01, 0x00} give
     * 256.
     */
    private static CalriraInteger toInt(final byte[] bytes) {
        return CalriraInteger.construct(toHex(bytes), 16);
    }


    /**
     * Returns a string. When num is an enumerating expression, it returns a list of strings
     * instead, one per element in order. Both the output and any error message name the function
     * formatSig.
     */
    private static Expression formatSig(final Environment env, final Expression num, final Expression divideByExpr, final Expression dec) throws EvaluationException {
        Expression ret;

        // Enumerations are handled before the unit check, so each element is formatted on its own
        // with the same divisor and dec. Nested enumerations recurse. A null enumeration gives an
        // empty list.
        if (num instanceof EnumeratingExpression) {
            final CalriraEnumeration enumer = ((EnumeratingExpression) num).getEnumeration(env);

            try {
                ret = new BasicListExpression(0);

                if (enumer != null) {
                    while (true) {
                        final Expression val = enumer.getNext(env);
                        if (val == null) {
                            break;
                        }

                        ((BasicListExpression) ret).appendChild(formatSig(env, val, divideByExpr, dec));
                    }
                }
            } finally {
                // Disposal sits in finally so the enumeration is released even when an element
                // fails to format.
                if (enumer != null) {
                    enumer.dispose();
                }
            }

            return ret;
        }

        if (!(num instanceof UnitExpression)) {
            throw new InvalidArgumentException("First argument to formatSig[num, divideBy, dec] should be a unit.",
                                                      num);
        }

        if (!(dec instanceof UnitExpression)) {
            throw new InvalidArgumentException("Third argument to formatSig[num, divideBy, dec] should be an integer.", num);
        }

        int decInt;
        try {
            // A dec that does not convert to an int is rethrown as an InvalidArgumentException
            // naming dec.
            decInt = UnitMath.getIntegerValue(((UnitExpression) dec).getUnit());
        } catch (NotAnIntegerException nai) {
            throw new InvalidArgumentException("Third argument to formatSig[num, divideBy, dec] should be an integer.", dec);
        }

        Unit u = null;

        boolean isStringUnit = false;
        String str = null;
        Expression divisor = divideByExpr;

        // A string divisor is first looked up as a unit name. Only if no such unit exists is it
        // evaluated as an expression.
        if (divideByExpr instanceof StringExpression) {
            str = ((StringExpression) divideByExpr).getString();
            u = env.getUnitManager().getUnit(str);

            if (u == null) {
                // The current security helper is saved so the restrictive setting covers only the
                // evaluation of this string. The finally block restores it even when evaluation
                // fails.
                final SecurityHelper helper = env.getSecurityHelper();
                try {
                    // Set the security level to be very restrictive
                    env.setRestrictiveSecurity(true);

                    // See if we can evaluate it as a string
                    divisor = env.eval(str).evaluate(env);
                } catch (Exception e) {
                    // Any failure during evaluation, whatever its type, is reported as a bad
                    // second argument.
                    throw new InvalidArgumentException("Second argument to formatSig[num, divideBy, dec] should be a unit or a string containing a unit expression:\n " + e, num);
                } finally {
                    env.setSecurityHelper(helper);
                }
            }

            // This is set for any string divisor, whether it was found by name or evaluated. The
            // original string is then appended after a space, as in "3.28 feet".
            isStringUnit = true;
        }

        // A non-string divisor, or a string that evaluated to a unit, supplies the unit here. A
        // string that evaluated to something other than a unit leaves u null.
        if (u == null && divisor instanceof UnitExpression) {
            u = ((UnitExpression) divisor).getUnit();
        }

        if (u == null) {
            throw new InvalidArgumentException("Second argument to formatSig[num, divideBy, dec] should be a unit or a string containing a unit expression.", num);
        }

        final Unit unit = ((UnitExpression) num).getUnit();

        // Conformance is checked before formatting, so dividing the two scales gives a
        // dimensionless ratio expressed in the divisor's units.
        if (!UnitMath.areConformal(unit, u)) {
            throw new EvaluationConformanceException("First two arguments to formatSig[num, divideBy, dec] must be conformal.", new ConformanceException("Conformance Exception", unit.getDimensionList(), u.getDimensionList()), num, env);
        }

        final Numeric unitScale = unit.getScale();
        final Numeric divisorScale = u.getScale();

        try {
            // Only the scales are passed on. The arguments after decInt are the only thing that
            // differs between formatSig, formatFixed, formatSci and formatEng.
            final String formattedUnit = NumericMath.formatDivideBy(unitScale, divisorScale, decInt, -1, 0, 4);
            final Expression result;
            if (isStringUnit) {
                result = new BasicStringExpression(formattedUnit + " " + str);
            } else {
                result = new BasicStringExpression(formattedUnit);
            }

            return result;
        } catch (NumericException ne) {
            // The message repeats all three arguments. For a string divisor that was evaluated,
            // divisor holds the evaluated result rather than the string.
            throw new EvaluationNumericException("NumericException in formatSig[" +
                                                         env.format(num) +
                                                         ", " +
                                                         env.format(divisor) +
                                                         ", " +
                                                         env.format(dec) +
                                                         "]\n  " + ne, num);
        }
    }

    /**
     * Same contract as formatSig, but dec is validated before num. A call where both are invalid
     * therefore reports the third argument first. Messages name the function formatFix.
     */
    private static Expression formatFixed(final Environment env, final Expression num, final Expression divideByExpr, final Expression dec) throws EvaluationException {
        Expression ret;

        if (num instanceof EnumeratingExpression) {
            final CalriraEnumeration enumer = ((EnumeratingExpression) num).getEnumeration(env);

            try {
                ret = new BasicListExpression(0);

                if (enumer != null) {
                    while (true) {
                        final Expression val = enumer.getNext(env);
                        if (val == null) {
                            break;
                        }

                        ((BasicListExpression) ret).appendChild(formatFixed(env, val, divideByExpr, dec));
                    }
                }
            } finally {
                // Released in finally for the same reason as in formatSig.
                if (enumer != null) {
                    enumer.dispose();
                }
            }

            return ret;
        }

        if (!(dec instanceof UnitExpression)) {
            throw new InvalidArgumentException("Third argument to formatFix[num, divideBy, dec] should be an integer.", num);
        }

        int decInt;
        try {
            decInt = UnitMath.getIntegerValue(((UnitExpression) dec).getUnit());
        } catch (NotAnIntegerException nai) {
            throw new InvalidArgumentException("Third argument to formatFix[num, divideBy, dec] should be an integer.", dec);
        }

        if (!(num instanceof UnitExpression)) {
            throw new InvalidArgumentException("First argument to formatFix[num, divideBy, dec] should be a unit.",
                                                      num);
        }

        Unit u = null;

        boolean isStringUnit = false;
        String str = null;
        Expression divisor = divideByExpr;
        if (divideByExpr instanceof StringExpression) {
            str = ((StringExpression) divideByExpr).getString();
            u = env.getUnitManager().getUnit(str);

            if (u == null) {
                final SecurityHelper helper = env.getSecurityHelper();
                try {
                    // Set the security level to be very restrictive
                    env.setRestrictiveSecurity(true);

                    // See if we can evaluate it as a string
                    divisor = env.eval(str).evaluate(env);
                } catch (Exception e) {
                    throw new InvalidArgumentException("Second argument to formatFix[num, divideBy, dec] should be a unit or a string containing a unit expression:\n " + e, num);
                } finally {
                    env.setSecurityHelper(helper);
                }
            }

            isStringUnit = true;
        }

        if (u == null && divisor instanceof UnitExpression) {
            u = ((UnitExpression) divisor).getUnit();
        }

        if (u == null) {
            throw new InvalidArgumentException("Second argument to formatFix[num, divideBy, dec] should be a unit or a string containing a unit expression.", num);
        }

        final Unit unit = ((UnitExpression) num).getUnit();
        if (!UnitMath.areConformal(unit, u)) {
            throw new EvaluationConformanceException("First two arguments to formatFix[x,y,digits] must be conformal.", new ConformanceException("Conformance Exception", unit.getDimensionList(), u.getDimensionList()), num, env);
        }

        final Numeric unitScale = unit.getScale();
        final Numeric divisorScale = u.getScale();

        try {
            final String formattedUnit = NumericMath.formatDivideBy(unitScale, divisorScale, decInt, -1, 3, 4);

            final Expression result;
            if (isStringUnit) {
                result = new BasicStringExpression(formattedUnit + " " + str);
            } else {
                result = new BasicStringExpression(formattedUnit);
            }

            return result;
        } catch (NumericException ne) {
            throw new EvaluationNumericException("NumericException in formatFix[" +
                                                         env.format(num) +
                                                         ", " +
                                                         env.format(divisor) +
                                                         ", " +
                                                         env.format(dec) +
                                                         "]\n  " + ne, num);
        }
    }

    /**
     * Same contract and the same check order as formatSig. Only the formatting arguments passed to
     * formatDivideBy differ.
     */
    private static Expression formatSci(final Environment env, final Expression num, final Expression divideByExpr, final Expression dec) throws EvaluationException {
        Expression ret;

        if (num instanceof EnumeratingExpression) {
            final CalriraEnumeration enumer = ((EnumeratingExpression) num).getEnumeration(env);

            try {
                ret = new BasicListExpression(0);

                if (enumer != null) {
                    while (true) {
                        final Expression val = enumer.getNext(env);
                        if (val == null) {
                            break;
                        }

                        ((BasicListExpression) ret).appendChild(formatSci(env, val, divideByExpr, dec));
                    }
                }
            } finally {
                if (enumer != null) {
                    enumer.dispose();
                }
            }

            return ret;
        }

        if (!(num instanceof UnitExpression)) {
            throw new InvalidArgumentException("First argument to formatSci[num, divideBy, dec] should be a unit.",
                                                      num);
        }

        if (!(dec instanceof UnitExpression)) {
            throw new InvalidArgumentException("Third argument to formatSci[num, divideBy, dec] should be an integer.", num);
        }

        int decInt;
        try {
            decInt = UnitMath.getIntegerValue(((UnitExpression) dec).getUnit());
        } catch (NotAnIntegerException nai) {
            throw new InvalidArgumentException("Third argument to formatSci[num, divideBy, dec] should be an integer.", dec);
        }


        Unit u = null;

        boolean isStringUnit = false;
        String str = null;
        Expression divisor = divideByExpr;
        if (divideByExpr instanceof StringExpression) {
            str = ((StringExpression) divideByExpr).getString();
            u = env.getUnitManager().getUnit(str);

            if (u == null) {
                final SecurityHelper helper = env.getSecurityHelper();
                try {
                    // Set the security level to be very restrictive
                    env.setRestrictiveSecurity(true);

                    // See if we can evaluate it as a string
                    divisor = env.eval(str).evaluate(env);
                } catch (Exception e) {
                    throw new InvalidArgumentException("Second argument to formatSci[num, divideBy, dec] should be a unit or a string containing a unit expression:\n " + e, num);
                } finally {
                    env.setSecurityHelper(helper);
                }
            }

            isStringUnit = true;
        }

        if (u == null && divisor instanceof UnitExpression) {
            u = ((UnitExpression) divisor).getUnit();
        }

        if (u == null) {
            throw new InvalidArgumentException("Second argument to formatSci[num, divideBy, dec] should be a unit or a string containing a unit expression.", num);
        }

        final Unit unit = ((UnitExpression) num).getUnit();
        if (!UnitMath.areConformal(unit, u)) {
            throw new EvaluationConformanceException("First two arguments to formatSci[x,y,digits] must be conformal.", new ConformanceException("Conformance Exception", unit.getDimensionList(), u.getDimensionList()), num, env);
        }

        final Numeric unitScale = unit.getScale();
        final Numeric divisorScale = u.getScale();

        try {
            final String formattedUnit = NumericMath.formatDivideBy(unitScale, divisorScale, decInt, 0, 1, 4);

            final Expression result;
            if (isStringUnit) {
                result = new BasicStringExpression(formattedUnit + " " + str);
            } else {
                result = new BasicStringExpression(formattedUnit);
            }

            return result;
        } catch (NumericException ne) {
            throw new EvaluationNumericException("NumericException in formatSci[" +
                                                         env.format(num) +
                                                         ", " +
                                                         env.format(divisor) +
                                                         ", " +
                                                         env.format(dec) +
                                                         "]\n  " + ne, num);
        }
    }


    /**
     * Same contract as formatFixed, including validating dec before num.
     */
    private static Expression formatEng(final Environment env, final Expression num, final Expression divideByExpr, final Expression dec) throws EvaluationException {
        Expression ret;

        if (num instanceof EnumeratingExpression) {
            final CalriraEnumeration enumer = ((EnumeratingExpression) num).getEnumeration(env);

            try {
                ret = new BasicListExpression(0);

                if (enumer != null) {
                    while (true) {
                        final Expression val = enumer.getNext(env);
                        if (val == null) {
                            break;
                        }

                        ((BasicListExpression) ret).appendChild(formatEng(env, val, divideByExpr, dec));
                    }
                }
            } finally {
                if (enumer != null) {
                    enumer.dispose();
                }
            }

            return ret;
        }

        if (!(dec instanceof UnitExpression)) {
            throw new InvalidArgumentException("Third argument to formatEng[num, divideBy, dec] should be an integer.", num);
        }

        int decInt;
        try {
            decInt = UnitMath.getIntegerValue(((UnitExpression) dec).getUnit());
        } catch (NotAnIntegerException nai) {
            throw new InvalidArgumentException("Third argument to formatEng[num, divideBy, dec] should be an integer.", dec);
        }


        if (!(num instanceof UnitExpression)) {
            throw new InvalidArgumentException("First argument to formatEng[num, divideBy, dec] should be a unit.",
                                                      num);
        }

        Unit u = null;

        boolean isStringUnit = false;
        String str = null;
        Expression divisor = divideByExpr;
        if (divideByExpr instanceof StringExpression) {
            str = ((StringExpression) divideByExpr).getString();
            u = env.getUnitManager().getUnit(str);

            // The restrictive security applies only while the string is evaluated and is restored
            // in finally, as in formatSig.
            if (u == null) {
                final SecurityHelper helper = env.getSecurityHelper();
                try {
                    // Set the security level to be very restrictive
                    env.setRestrictiveSecurity(true);

                    // See if we can evaluate it as a string
                    divisor = env.eval(str).evaluate(env);
                } catch (Exception e) {
                    throw new InvalidArgumentException("Second argument to formatEng[num, divideBy, dec] should be a unit or a string containing a unit expression:\n " + e, num);
                } finally {
                    env.setSecurityHelper(helper);
                }
            }

            isStringUnit = true;
        }

        if (u == null && divisor instanceof UnitExpression) {
            u = ((UnitExpression) divisor).getUnit();
        }

        if (u == null) {
            throw new InvalidArgumentException("Second argument to formatEng[num, divideBy, dec] should be a unit or a string containing a unit expression.", num);
        }

        final Unit unit = ((UnitExpression) num).getUnit();
        if (!UnitMath.areConformal(unit, u)) {
            throw new EvaluationConformanceException("First two arguments to formatEng[x,y,digits] must be conformal.", new ConformanceException("Conformance Exception", unit.getDimensionList(), u.getDimensionList()), num, env);
        }

        final Numeric unitScale = unit.getScale();
        final Numeric divisorScale = u.getScale();

        try {
            final String formattedUnit = NumericMath.formatDivideBy(unitScale, divisorScale, decInt, 0, 2, 4);

            final Expression result;
            if (isStringUnit) {
                result = new BasicStringExpression(formattedUnit + " " + str);
            } else {
                result = new BasicStringExpression(formattedUnit);
            }

            return result;
        } catch (NumericException ne) {
            throw new EvaluationNumericException("NumericException in formatEng[" +
                                                         env.format(num) +
                                                         ", " +
                                                         env.format(divisor) +
                                                         ", " +
                                                         env.format(dec) +
                                                         "]\n  " + ne, num);
        }
    }
}
