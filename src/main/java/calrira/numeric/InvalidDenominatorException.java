package calrira.numeric;

/**
 * Exception that indicates attempt to divide by zero.
 */
public class InvalidDenominatorException extends NumericException {
    /**
     * A single shared instance. The private constructor means no other instance exists.
     */
    public static final InvalidDenominatorException INSTANCE = new InvalidDenominatorException();

    private InvalidDenominatorException() {
        super("Attempt to divide by zero.");
    }
}
