package calrira.numeric;

/**
 * A class of exceptions that should not happen but would if some additional.
 * behavior were implemented.  In general, it should be possible to make the
 * code detect these cases and fall back on some other less fully featured
 * code but still maintain correctness (for example, we should be able to use
 * a polynomial with complex coefficients as a symbolic expression, but if
 * we don't implement that yet, we could present it as an un-reduced symbolic
 * expression.)
 *
 */
public class NotImplementedException extends NumericException {
    /**
     * Create a new exception with the given message.  If isBug == true, the
     * program should still be able to recover from this, but print out some
     * additional text about how this is not expected and the user should send
     * in a bug report.
     */
    public NotImplementedException(final String message, final boolean isBug) {
        // When isBug is true, a request to report the message is appended. Otherwise the message
        // is passed through unchanged.
        super((isBug)?(message + "\n  This is unexpected.  Please send the full text of this error message to support@mailhost.example ."):(message));
    }
}
