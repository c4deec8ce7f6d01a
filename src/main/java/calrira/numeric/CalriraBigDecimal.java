package calrira.numeric;

import com.ibm.icu.math.BigDecimal;

import java.math.BigInteger;

/**
 * An arbitrary precision decimal number, the value of a CalriraFloat.  It
 * wraps icu4j's BigDecimal, whose arithmetic rounds to a MathContext.
 */
public final class CalriraBigDecimal {

    public final static CalriraBigDecimal ZERO = new CalriraBigDecimal(BigDecimal.ZERO);
    public final static CalriraBigDecimal ONE = new CalriraBigDecimal(BigDecimal.ONE);
    public final static CalriraBigDecimal TEN = new CalriraBigDecimal(BigDecimal.TEN);

    private final static double LN_2 = Math.log(2);
    private final static double LOG2_10 = Math.log(10) / LN_2;

    private final BigDecimal bd;

    private CalriraBigDecimal(BigDecimal bd) {
        this.bd = bd;
    }

    public CalriraBigDecimal(String s) {
        bd = new BigDecimal(s);
    }

    /**
     * Takes the shortest decimal that gives back d (as Double.toString does),
     * so 0.1 is 0.1 and not its binary expansion.
     */
    public CalriraBigDecimal(double d) {
        bd = BigDecimal.valueOf(d);
    }

    public CalriraBigDecimal(int i) {
        bd = new BigDecimal(i);
    }

    public CalriraBigDecimal(BigInteger i) {
        bd = new BigDecimal(i);
    }

    public static CalriraBigDecimal construct(CalriraInteger i) {
        return i.isInt() ? new CalriraBigDecimal(((CalriraInt) i).getInt())
                         : new CalriraBigDecimal(i.getBigInt());
    }

    public CalriraBigDecimal add(CalriraBigDecimal b, MathContext mc) {
        return new CalriraBigDecimal(bd.add(b.bd, mc.getICU()));
    }

    public CalriraBigDecimal subtract(CalriraBigDecimal b, MathContext mc) {
        return new CalriraBigDecimal(bd.subtract(b.bd, mc.getICU()));
    }

    public CalriraBigDecimal multiply(CalriraBigDecimal b, MathContext mc) {
        return new CalriraBigDecimal(bd.multiply(b.bd, mc.getICU()));
    }

    public CalriraBigDecimal divide(CalriraBigDecimal b, MathContext mc) {
        return new CalriraBigDecimal(bd.divide(b.bd, mc.getICU()));
    }

    /** The integer part of this / b, exact. */
    public CalriraBigDecimal divideInteger(CalriraBigDecimal b) {
        return new CalriraBigDecimal(bd.divideInteger(b.bd));
    }

    /** Raises to a whole power b; ICU throws ArithmeticException otherwise. */
    public CalriraBigDecimal pow(CalriraBigDecimal b, MathContext mc) {
        return new CalriraBigDecimal(bd.pow(b.bd, mc.getICU()));
    }

    public CalriraBigDecimal negate() {
        return new CalriraBigDecimal(bd.negate());
    }

    public int signum() {
        return bd.signum();
    }

    public int compareTo(CalriraBigDecimal b) {
        return bd.compareTo(b.bd);
    }

    public double doubleValue() {
        return bd.doubleValue();
    }

    public BigInteger toBigInteger() {
        return bd.toBigInteger();
    }

    public BigInteger toBigIntegerExact() {
        return bd.toBigIntegerExact();
    }

    public java.math.BigDecimal toBigDecimal() {
        return bd.toBigDecimal();
    }

    /** The exact value as a rational, or as an integer when it is whole. */
    public CalriraReal getCalriraRationalValue(MathContext mc)
        throws InvalidDenominatorException {
        java.math.BigDecimal j = bd.toBigDecimal();
        BigInteger unscaled = j.unscaledValue();
        int scale = j.scale();
        if (scale <= 0)
            return CalriraInteger.construct(unscaled.multiply(BigInteger.TEN.pow(-scale)));
        return CalriraRational.construct(unscaled, BigInteger.TEN.pow(scale));
    }

    /**
     * The number of digits before the decimal point as the magnitude gives
     * it, without a floor of one: 123.4 gives 3, 0.05 gives -1.  Zero gives 1.
     */
    public int getIntPlacesRaw() {
        if (bd.signum() == 0)
            return 1;
        java.math.BigDecimal j = bd.toBigDecimal();
        return j.precision() - j.scale();
    }

    /** About log2 of the magnitude, with no overflow for huge exponents; 0 for zero. */
    public double approxLog2() {
        java.math.BigDecimal j = bd.toBigDecimal();
        BigInteger u = j.unscaledValue().abs();
        if (u.signum() == 0)
            return 0;
        int shift = Math.max(0, u.bitLength() - 62);
        return Math.log(u.shiftRight(shift).doubleValue()) / LN_2 + shift
            - j.scale() * LOG2_10;
    }

    /** ICU's format: see com.ibm.icu.math.BigDecimal.format(int, int, int, int, int, int). */
    public String format(int before, int after, int explaces, int exdigits,
                         int exform, int exround) {
        // exdigits 0 asks for exponential form always, but ICU keeps magnitudes
        // from 1e-6 to 1 plain: format 1e-6 times the value and add 6 to the exponent.
        int mag = getIntPlacesRaw();
        if (exdigits == 0 && bd.signum() != 0 && mag <= 0 && mag >= -5) {
            String s = bd.movePointLeft(6).format(before, after, explaces, exdigits, exform, exround);
            int e = s.indexOf('E');
            int ex = Integer.parseInt(s.substring(e + 1)) + 6;
            return s.substring(0, e) + ((ex == 0) ? "" : (ex > 0) ? "E+" + ex : "E" + ex);
        }
        return bd.format(before, after, explaces, exdigits, exform, exround);
    }

    public String toString() {
        return bd.toString();
    }

    public int hashCode() {
        return bd.hashCode();
    }

    public boolean equals(Object o) {
        return (this == o) ||
               ((o instanceof CalriraBigDecimal) && ((CalriraBigDecimal) o).bd.equals(bd));
    }
}
