package calrira.numeric;

/**
 * An interface for a "real" number (integer, rational, float, float
 * interval)
 * 
 */
public interface CalriraReal extends Numeric {
    /**
     * Converts this value to the closest double primitive floating-point value.
     */
    public double doubleValue();

    /**
     * Gets the CalriraFloatValue for this object.
     */
    public CalriraFloat getCalriraFloatValue(MathContext mc);
    

    /**
     * Gets the CalriraRationalValue for this object.  If this was originally
     * a float or integer, for example, a numerator and denominator will be
     * calculated.
     */
    public CalriraReal getCalriraRationalValue(MathContext mc) throws InvalidDenominatorException;

    
    /**
     * Returns a new Numeric representing the negation of this value.
     */
    public CalriraReal negate();

    /**
     * @return -1, 0, or 1 as the real-valued signum of this object.
     */
    public int realSignum();

}
