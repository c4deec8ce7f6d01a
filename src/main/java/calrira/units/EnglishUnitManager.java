package calrira.units;

import calrira.numeric.NumericException;

import java.util.Vector;

/**
 *  This is a version of a UnitManager which looks for singular or plural
 *  versions of the unit in question.
 *
 */
public class EnglishUnitManager extends BasicUnitManager {

    /**
     * The lookup order is the exact name, then the name with its trailing "s" removed, then a
     * prefix with the rest, then a prefix with the rest depluralized.
     */
    public Unit getUnit(String name) {
        // Try to look the unit up...
        Unit myUnit = mgr.get(name);
        
        if (myUnit == null) {
            // Code to match english language plural.
            boolean endsInS = name.endsWith("s");
            
            // Names of two characters or fewer are never depluralized. For example, "ms" is not
            // tried as "m".
            if (endsInS && (name.length() > 2)) {
                String singular = name.substring(0, name.length() - 1);

                myUnit = mgr.get(singular);
                
                if (myUnit != null)
                    return myUnit;
            }

            // OK, it wasn't found.  Check if it starts with any of our prefixes
            Vector<String> pfx = findPrefixMatches(name);

            Unit preUnit = null;
        
            if (pfx != null) {
                int len = pfx.size();
                for (int i=0; i<len; i++) {
                    String thisPrefix = pfx.elementAt(i);

                    // Prefixes are tried in the order returned, and the first one whose remainder
                    // resolves wins.
                    if (name.startsWith(thisPrefix)) {
                        try {
                            String unName = name.substring(thisPrefix.length());

                            preUnit = mgr.get(unName);

                            if (preUnit != null) {
                                // The base unit is scaled by the prefix's unit.
                                return UnitMath.multiply(preUnit, prefixMap.get(thisPrefix));
                            } else {
                                // If it ends in "s", see if we can match the singular.
                                if (endsInS) {
                                    String singular = unName.substring(0,
                                                                       unName.length() - 1);

                                    preUnit = mgr.get(singular);

                                    if (preUnit != null) {
                                        return UnitMath.multiply(preUnit, prefixMap.get(thisPrefix));
                                    }
                                }
                            }
                        } catch (NumericException ne) {
                            // Should never happen
                            System.err.println("Unexpected exception in EnglishUnitManager.getUnit: \n" + ne);
                        }
                    }
                }
            }
        }

        // This is null when no form of the name matched.
        return myUnit;
    }


}
