package calrira.units;

import calrira.numeric.Numeric;

/**
 * A unit is a numeric scale applied to a list of fundamental dimension exponents.
 */
public interface Unit {
   /**
    *  Get the dimension list for this object.
    *
    *  @return the list of fundamental dimensions and exponents for this object.
    */
   public DimensionList getDimensionList();
   
   /**
    *  Get the multiplier for this object.
    *
    *  @return the multiplier value needed to convert from the fundamental
    *          units to this object.
    */
   public Numeric getScale();
}
