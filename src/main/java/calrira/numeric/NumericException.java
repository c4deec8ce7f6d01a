package calrira.numeric;

import calrira.errors.CalriraException;

/**
 * An error when dealing with numbers.  May signify an incorrect operation
 * for a given number (for example, trying to get the simple sine of a matrix) 
 * or trying to perform operations on an incompatible set of numbers (for
 * example, trying to multiply a 3 by 1 matrix with a 5 by 5 matrix.)
 */
public abstract class NumericException extends CalriraException {
    /**
     * The class is abstract, so only specific subclasses such as InvalidDenominatorException are
     * thrown.
     */
    public NumericException(final String m) {
        super(m);
    }
}
