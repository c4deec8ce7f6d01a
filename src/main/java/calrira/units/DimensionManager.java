package calrira.units;

/**
 *  This interface describes the operations of a class which is
 *  used to manage the "fundamental" physical unit dimensions such
 *  as "metre", "second" and "kilogram".  This is used by the
 *  dimension and unit management classes.
 */

public interface DimensionManager {

   /**
    *  This method retrieves the dimension with the given name if it exists,
    *  or null otherwise.
    *
    *  @param dimensionName The name of a possible dimension.
    *  @return The <code>Dimension</code> object with the given name, or null.
    */
   public Dimension getDimensionByName(String dimensionName);

   /**
    *  This method retrieves the given <code>Dimension</code> object
    *  from the <code>DimensionManager</code>.  This is essentially the
    *  reverse of <code>getIndex(Dimension)</code>
    *
    *  @param index An integer index representing the dimension
    *  @return The associated <code>Dimension</code> object with this index
    */
   public Dimension getDimensionByIndex(int index);

   /**
    *  This method adds a new dimension with the given name and unit.  The
    *  unit is the unit that represents UNITY ONE for this dimension.  The
    *  unitName should be parseable by the base UnitManager.  For example,
    *  the dimension "time" would be "time" and the fundamental unit for time
    *  would be "second".
    *
    *  Adding a dimension could fail for a number of reasons:
    *    *  There's already a dimension with that name
    *    *  The dimension name is an invalid name (must match certain
    *       regular expressions)
    *    *  The unit isn't a valid unit in UnitManager
    *
    *  @param dimName the name of the new <code>Dimension</code>
    *  @param unitName the name of the fundamental <code>Unit</code> of this
    *         <code>Dimension</code>.
    *
    *  @return the resulting <code>Unit</code> for this particular dimension.
    */
   public Unit addDimension(String dimName, String unitName) throws ExistsException;


   /**
    *  Return the current highest index used by this DimensionManager.
    *  Unused dimensions do not affect this value; only the highest
    *  index is used.  This is subtly different from the number of
    *  currently defined classes.
    *
    *  @return the highest index used by this DimensionManager
    */
   public int getHighestIndex();


   /**
    *  This method returns the integer index used by the given <code>Dimension</code>.
    *  That index is typically used for internal cataloguing mechanisms.
    *
    *  @return the index of the dimension
    */
   public int getIndex(Dimension dim) throws InvalidIndexException;
    
}
