package calrira.units;

/**
 *  This is a singleton class (only one instance can be created) which
 *  represents any DimensionList with no actual dimensions.
 */

public final class DimensionlessList implements DimensionList  {
   /**
    *  The only instance of this class that is ever constructed.
    */
    public static final DimensionlessList INSTANCE = new DimensionlessList();

   /**
    *  Private so that only the single instance can be constructed.
    */
   private DimensionlessList() {
   }

   /**
    *  Return the numerator of the exponent in the unit for the given dimension.
    *  This dimension list has no dimensions, so this is always 0.
    *
    *  @param index the index for the dimension
    *  @return the numerator of the exponent this dimension is raised to
    */
   public final int getExponentNumeratorByIndex(int index) {
      // Any index reads as 0, so loops over another list's longer range work unchanged against
      // this one.
      return 0;
   }

   /**
    *  Return the denominator of the exponent in the unit for the given dimension.
    *  This dimension list has no dimensions, so this is always 1.
    *
    *  @param index the index for the dimension
    *  @return the denominator of the exponent this dimension is raised to
    */
   public final int getExponentDenominatorByIndex(int index) {
      // Any index reads as 1, so cross-multiplying in compare() and the fractional paths leaves
      // the other operand's values unchanged.
      return 1;
   }

   /**
    *  Return the highest index that this unit has a non-zero exponent.
    *  This dimension list has no dimensions, so this is always -1.
    *
    *  @return the highest index that this unit has a non-zero exponent
    */
   public final int getHighestIndex() {
      // Callers treat a negative highest index as the dimensionless signal, so this must stay
      // below 0.
      return -1;
   }

    public boolean hasFractionalExponents() {
        return false;
    }
}
