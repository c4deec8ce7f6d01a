package calrira.numeric;

import calrira.errors.NotAnIntegerException;

import java.math.BigInteger;

/** This class is an abstract superclass for for arbitrarily large integers.
 *  It abstracts away the details of whether the numbers are Int values (as
 *  in java.lang.Integer) or Bignum values (a la java.math.BigInteger)
 * 
 * @see calrira.numeric.CalriraInt
 * @see calrira.numeric.CalriraBigInteger
 **/

public abstract class CalriraInteger 
       implements CalriraReal {

    /**
     * Indexed by radix from 2 to 36; entries 0 and 1 stay 0. Each entry is
     * floor(log(Integer.MAX_VALUE)/log(radix)): 9 for base 10, 30 for base 2 and 7 for base 16. A
     * string with no more than that many digits always fits an int.
     */
    protected static final int[] MAX_DIGITS_DEFINITELY_IN_INT
        = new int[37];

    static {
        for (int i=2; i<=36; i++) {
            MAX_DIGITS_DEFINITELY_IN_INT[i] = (int)
	      Math.round(Math.floor(Math.log((double) Integer.MAX_VALUE) /
				    Math.log((double) i)));
	}
    }

    public static CalriraInteger construct(String ar, int base) {
        // The length includes any sign character, so the test only gets stricter. For base 0 or 1
        // the limit is 0, so those bases go to BaseConverter. An empty string passes this test,
        // and Integer.parseInt then throws NumberFormatException.
        if (ar.length() <= MAX_DIGITS_DEFINITELY_IN_INT[base]) {
            int newval = Integer.parseInt(ar, base);
            return CalriraInt.construct(newval);
        } else {
            BigInteger bi = BaseConverter.parseInt(ar, base);
	    return construct(bi);
        }
    }

    /**
     * Normalizes the result: only values outside the int range stay as CalriraBigInteger.
     */
    public static CalriraInteger construct(BigInteger val) {
        if (val.compareTo(CalriraBigInteger.MAXINT) > 0)
            return new CalriraBigInteger(val);
        else if (val.compareTo(CalriraBigInteger.MININT) < 0)
            return new CalriraBigInteger(val);
        else
            return CalriraInt.construct(val.intValue());
    }

    public static CalriraInteger construct(long val) {
        // If the cast to int changes the value, it does not fit. For example, 4294967296 casts to
        // 0.
        int iv = (int) val;
        if (iv != val)
            return new CalriraBigInteger(val);
        else
            return CalriraInt.construct(iv);
    }

    public static CalriraInteger construct(int val) {
        return CalriraInt.construct(val);
    }

    public boolean isCalriraInteger() {
        return true;
    }

    public boolean isRational() {
        return false;
    }

    public boolean isFloat() {
        return false;
    }

    public boolean isReal() {
        return true;
    }

    public boolean isComplex() {
        return false;
    }

    public boolean isInterval() {
        return false;
    }

    public CalriraInteger getCalriraRationalValue(MathContext mc) {
        return this;
    }

    public static CalriraInteger gcd(CalriraInteger f1, CalriraInteger f2) {
        // Fast path with plain ints. getInt throws when either value is out of range, and the code
        // then falls through to BigInteger.gcd.
        try {
            int left = f1.getInt();
            int right = f2.getInt();
            // gcd(MIN_VALUE, MIN_VALUE) is 2^31, which no int holds, so it takes the BigInteger path.
            if (left != Integer.MIN_VALUE || right != Integer.MIN_VALUE)
                return construct(gcd(left, right));
        } catch (NotAnIntegerException e) {
            // at least one value is too large for an int
        }
        BigInteger a = f1.getBigInt();
        BigInteger b = f2.getBigInt();
        return construct(a.gcd(b));
    }

    /** Greatest common divisor of two ints, using the Euclid algorithm.
     */
    public static int gcd(int left, int right) {
        // A zero argument returns the other argument with its sign unchanged: gcd(0, -6) is -6.
        // When both arguments are non-zero the result is positive.
        if (left == 0)
	    return right;
        if (right == 0)
	    return left;
        if (left > 0)
	    left = -left;
        if (right > 0)
	    right = -right;
        // For gcd(12, 18), working on -12 and -18: -12 % -18 = -12, then -18 % -12 = -6, then -12 % -6 = 0, giving 6.
        int rem = left % right;
        while (rem < 0) {
	    left = right;
	    right = rem;
	    rem = left % right;
        }
        return -right;
    }

    public static CalriraReal lcm(CalriraInteger a, CalriraInteger b) {
        // Divides before multiplying to keep the intermediate value small. For lcm(4, 6): 4 / 2 =
        // 2, then 2 * 6 = 12.
        a = RealMath.divInts(a, gcd(a,b));
        CalriraReal res = RealMath.multiplyInts(a,b);
        // The result is made non-negative, whatever the signs of the inputs.
        if (res.realSignum() < 0)            
            res = res.negate();
        return res;
    }

    public static int compare(CalriraInteger i1, CalriraInteger i2) {
        int result;
        // Ints are compared directly. If either value is too large, both are compared as
        // BigInteger.
        try {
            int i1i = i1.getInt();
            int i2i = i2.getInt();
            result = (i1i < i2i) ? -1 : ((i1i == i2i) ? 0 : 1);
        } catch (NotAnIntegerException e) {
            result = i1.getBigInt().compareTo(i2.getBigInt());
        }
        return result;
    }

    public abstract boolean fitsIntoLong();
    public abstract long getLong() throws NotAnIntegerException;
    public abstract boolean fitsIntoInt();
    public abstract int getInt() throws NotAnIntegerException;
    public abstract boolean fitsIntoShort();
    public abstract short getShort() throws NotAnIntegerException;
    public abstract boolean fitsIntoByte();
    public abstract byte getByte() throws NotAnIntegerException;
    public abstract BigInteger getBigInt();
    public abstract String toString(int base);
    public abstract CalriraInteger negate();
    public abstract CalriraFloat getCalriraFloatValue(MathContext mc);

}
