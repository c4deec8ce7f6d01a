package calrira.units;

/**
 * This class implements a dimension list for UnitManager and all its subclasses.
 */
public class BasicDimensionList implements DimensionList {
   private int [] dimensions;    /* keeps track of dimensions in BASIC terms,
    i.e. mass, length, time, money, and any others */

   //__________Construction_______________________Building of new UnitList by____
   //                                            other UnitList instances___

   /**
    * This constructor builds a unit list with all its entries uninitialized (index
    * values 0).
    */
   public BasicDimensionList (int highestDefinedDimension) {
      // A negative highest index leaves the array null, so every reader sees an empty list:
      // exponent 0 and highest index -1. For example, 2 gives indices 0..2.
      if (highestDefinedDimension >= 0)
         dimensions = new int [highestDefinedDimension+1];	//+1 for index 0
      else
         dimensions = null;
   }

   /**
    * This constructor builds a unit list from an existing exponent array.
    * NOTE:  the array is shared, not copied.
    */
   public BasicDimensionList (int [] dimensions) {
      // Writes made through setIndexAt also change the caller's array.
      this.dimensions = dimensions;
   }
   
   
   //__________Readers__________________________________________________________
   
	public int getExponentNumeratorByIndex (int index) {
		// An index past the end reads as exponent 0, so a shorter list acts as if padded with
		// zeros.
		return ((dimensions == null) || (index >= dimensions.length)) ? 0 : dimensions[index];
	}
	public int getExponentDenominatorByIndex (int index) {
		return 1;
   }
   
   public int getHighestIndex () {
   	return (dimensions == null) ? -1 : (dimensions.length-1);
   }
   
	public void setIndexAt (int i, int val) {
   	// A write past the end is silently dropped; the array never grows.
   	if ((dimensions == null) || (i >= dimensions.length)) return;
   	dimensions[i]=val;
   }
      
   public boolean hasFractionalExponents() {
   	return false;
   }

}
