package calrira.units;

import java.util.Enumeration;

/**
 *  Returns Enumerations of the names of units which are conformal
 *  to a given unit.
 */

public class UnitMatcher {

   /**
    *  Returns an Enumeration which enumerates names which map to Units
    *  conformal to the given one.
    *
    * @param unit the unit to start conversions from.
    * @param mgr associated unit manager
    * @return an Enumeration of the names of conformal units
    */
   public static Enumeration<String> getConformalUnits(Unit unit, UnitManager mgr) {
      // Each call builds a fresh enumeration, so separate callers do not share iteration state.
      return new ConformalUnitEnumeration(unit, mgr);
   }


}
