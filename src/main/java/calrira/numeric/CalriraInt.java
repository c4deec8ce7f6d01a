/*
 * Holds an integer that fits a Java int and hands out shared instances for small values. construct
 * looks up values from -128 to 255 in a table filled by the static initializer and allocates a new
 * object for any other value. The named constants are obtained through construct after the table
 * is filled. Range checks and narrowing conversions answer directly from the int, and negate
 * widens to long for the one value whose negation overflows.
 */
package calrira.numeric;

import calrira.errors.NotAnIntegerException;
import calrira.format.FormatOptions;

import java.math.BigInteger;

/** An Int is an Integer that easily fits into a machine int.  Low values
 * of Ints are kept in a cache (like Java Integer).
 * 
 * @see calrira.numeric.Numeric
 **/

public class CalriraInt extends CalriraInteger {
    // range of values kept in the cache
    public final static int MAX_CACHE = 255;
    public final static int MIN_CACHE = -128;

    /**
     * One slot per cached value, 384 in all; value v lives at index v - MIN_CACHE, so -128 sits at
     * 0 and 255 at 383.
     */
    private final static CalriraInt[] cache =
        new CalriraInt[(MAX_CACHE - MIN_CACHE + 1)];

    static {
        // This block must run before the constants below, which is why they are declared after it:
        // construct reads the table, and static fields initialized earlier would find it unfilled.
        for (int i = MIN_CACHE; i <= MAX_CACHE; i++) {
            cache[i - MIN_CACHE] = new CalriraInt(i);
        }
    }

    public final static CalriraInt ONE   = construct(1);
    public final static CalriraInt TWO   = construct(2);
    public final static CalriraInt THREE = construct(3);
    public final static CalriraInt FOUR  = construct(4);
    public final static CalriraInt FIVE  = construct(5);
    public final static CalriraInt SIX   = construct(6);
    public final static CalriraInt ZERO  = construct(0);
    public final static CalriraInt NEGATIVE_ONE = construct(-1);
    public final static CalriraInt TEN = construct(10);
    /**
     * 1000 lies outside the cache, so THOUSAND is a separately allocated instance; other
     * CalriraInt objects holding 1000 still equal it through equals.
     */
    public final static CalriraInt THOUSAND = construct(1000);

    public static CalriraInt construct(int i) {
        if (i <= MAX_CACHE && i >= MIN_CACHE) {
            return cache[i - MIN_CACHE];
        } else {
            // Values outside the cache get a new object on each call, so identity comparison is
            // only reliable within -128 to 255; use equals.
            return new CalriraInt(i);
        }
    }

    private int value;
    /**
     * Private, so every instance comes from construct or from the cache filling.
     */
    private CalriraInt(int val) {
        value = val;
    }

    public double doubleValue() {
        return (double) value;
    }

    public CalriraFloat getCalriraFloatValue(MathContext mc) {
        return new CalriraFloat(value);
    }

    public String toString() {
        return Integer.toString(value);
    }

    public String toString(FormatOptions fo) {
        return toString();
    }

    public String toString(int radix) {
        return Integer.toString(value, radix);
    }

    public boolean isBigInteger() {
        return false;
    }

    public boolean isInt() {
        return true;
    }

    public BigInteger getBigInt() {
        // Goes through makeBigInt so small values reuse its cached BigInteger constants.
        return CalriraBigInteger.makeBigInt(value);
    }

    public boolean fitsIntoLong() {
        return true;
    }

    public long getLong() {
        return (long) value;
    }

    public boolean fitsIntoInt() {
        return true;
    }

    public int getInt() {
        return value;
    }

    public boolean fitsIntoShort() {
        return (value >= Short.MIN_VALUE) && (value <= Short.MAX_VALUE);
    }

    public short getShort() throws NotAnIntegerException {
        if (!fitsIntoShort())
            throw NotAnIntegerException.INSTANCE;
        // The range check above guarantees this cast loses nothing.
        return (short) value;
    }

    public boolean fitsIntoByte() {
        // Accepts signed and unsigned byte values alike, so getByte casts 200 to the byte -56.
        return (value >= -128) && (value <= 255); // up to unsigned
    }

    public byte getByte() throws NotAnIntegerException {
        if (!fitsIntoByte())
            throw NotAnIntegerException.INSTANCE;
        return (byte) value;
    }

    public int realSignum() {
        return (value < 0) ? -1 : ((value > 0) ? 1 : 0);
    }

    /**
     * -Integer.MIN_VALUE overflows an int. Widening to long gives 2147483648, which
     * construct(long) turns into a CalriraBigInteger.
     */
    public CalriraInteger negate() {
        if (value == Integer.MIN_VALUE)
            return construct(-(long)value);
        else
            return construct(-value);
    }

    public int hashCode() {
        // Hashing on the raw value gives equal CalriraInts, which share their value, equal hashes.
        return value;
    }

    /**
     * A CalriraInt is equal only to another CalriraInt with the same value.
     */
    public boolean equals(Object o) {
	return ((this == o) ||
		((o instanceof CalriraInt) &&
		 (((CalriraInt) o).value == value)));
    }

    public void hashCodeDummy() {}

    public void equalsDummy() {}

}
