package calrira.numeric;

import calrira.errors.CalriraException;

/**
 * Exception that occurs when doing operations on overlapping intervals (for
 * example, trying to convert an overlapping interval to an integer)
 */
public class OverlapException extends CalriraException {

    public OverlapException(Numeric lower, Numeric upper) {
        // toString is called on both bounds, so neither may be null.
        super("Overlap when comparing intervals:  " + lower.toString() + ","
                + upper.toString());
    }

}
