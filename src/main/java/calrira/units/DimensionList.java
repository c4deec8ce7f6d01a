package calrira.units;

/**
 * Keeps track of dimensions in reduced algebraic terms
 * This interface does not prevent user-defined extension dimensions
 * as well, only basic ones (like mass, length, time, money, and any others).
 */
public interface DimensionList {
    int getExponentNumeratorByIndex (int index);
    /**
     * Each exponent is numerator over denominator; BasicDimensionList always reports 1.
     */
    int getExponentDenominatorByIndex (int index);
    int getHighestIndex ();
    boolean hasFractionalExponents();
}
