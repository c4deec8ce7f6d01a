package calrira.units;

/**
 *  This is a class which represents a Dimension List where the exponents in
 *  the list can be fractional.
 */

public class FractionalDimensionList implements DimensionList  {
    private int numerators[];
    private int denominators[];

   /**
    *  Constructs a new FractionalDimensionList from the given arrays of
    *  exponent numerators and denominators, indexed by dimension.
    */
   public FractionalDimensionList(int numerators[], int denominators[]) {
    // The arrays are kept as given, not copied. The denominators array may be shorter than the
    // numerators array, and missing entries read as 1.
    this.numerators = numerators;
    this.denominators = denominators;
   }

   /**
    *  Return the numerator of the exponent in the unit for the given dimension,
    *  or 0 if the index is beyond the stored exponents.
    *
    *  @param index the index for the dimension
    *  @return the numerator of the exponent this dimension is raised to.
    */
   public int getExponentNumeratorByIndex(int index) {
       return (numerators != null && index < numerators.length) ? numerators[index] : 0;
   }

   /**
    *  Return the denominator of the exponent in the unit for the given dimension,
    *  or 1 if the index is beyond the stored exponents.
    *
    *  @param index the index for the dimension
    *  @return the denominator of the exponent this dimension is raised to.
    */
   public int getExponentDenominatorByIndex(int index) {
       return (denominators != null && index < denominators.length) ? denominators[index] : 1;
   }

   /**
    *  Return the highest index that this unit has an exponent for.
    *  For example, if the unit is 'm s^4', this will return 1 if 'length'
    *  is index 0 and 'time' is index 1.
    *
    *  @return the highest index that this unit has an exponent for
    */
   public int getHighestIndex() {
      // Only the numerators array sets the length, so a shorter denominators array does not shrink
      // the range.
      return numerators == null ? -1 : numerators.length-1;
   }

    public boolean hasFractionalExponents() {
        // This is always true for this class. Builders therefore return a BasicDimensionList when
        // every denominator reduces to 1.
        return true;
    }
}
