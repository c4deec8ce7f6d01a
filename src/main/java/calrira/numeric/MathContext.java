package calrira.numeric;

/**
 * The precision, form and rounding of decimal arithmetic.  It wraps icu4j's
 * MathContext, which is final.  The form is the output format (0 fixed,
 * 1 scientific, 2 engineering, 3 significant); ICU knows no form 3, so it is
 * given to ICU as scientific.
 */
public final class MathContext {

    private final com.ibm.icu.math.MathContext icu;

    public MathContext(int digits, int form) {
        this(digits, form, false, com.ibm.icu.math.MathContext.ROUND_HALF_UP);
    }

    public MathContext(int digits, int form, boolean lostDigits, int roundingMode) {
        icu = new com.ibm.icu.math.MathContext(digits,
            (form == 3) ? com.ibm.icu.math.MathContext.SCIENTIFIC : form,
            lostDigits, roundingMode);
    }

    public int getDigits() {
        return icu.getDigits();
    }

    com.ibm.icu.math.MathContext getICU() {
        return icu;
    }
}
