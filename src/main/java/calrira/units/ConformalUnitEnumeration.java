package calrira.units;

import java.util.Enumeration;

/**
 * An enumeration of units that are conformal (meaning that they represent
 * same type of unit--length, mass etc.) with a given input unit.
 */
public class ConformalUnitEnumeration implements Enumeration<String> {
    private Unit matchUnit;
    private UnitManager uMgr;
    private Enumeration<String> unitEnum;   /* the enumeration */
    private String nextUnit;                /* next known unit in enumeration */

    public ConformalUnitEnumeration (Unit matchUnit, UnitManager uMgr) {
        this.matchUnit = matchUnit;
        this.uMgr = uMgr;
        this.unitEnum = uMgr.getNames();
        // Looks one match ahead so hasMoreElements can answer without consuming names.
        nextUnit = getNext(); /* find the first match */
    }


    /**
     * Keeps iterating through the names of the unit manager's units until
     * it finds one that is conformal with the match unit.  Returns that
     * name, or null if there are no more.
     */
    private String getNext () {
        while (unitEnum.hasMoreElements()) {
            String un = unitEnum.nextElement();
            Unit pu = uMgr.getUnit (un);
            // Names whose unit is not conformal with matchUnit are skipped.
            if (UnitMath.areConformal (matchUnit, pu)) {
                return un;
            }
        }
        return null;
    }

    public boolean hasMoreElements () {
        return (nextUnit != null);
    }

    public String nextElement () {
        // After the last match this returns null instead of throwing NoSuchElementException.
        String ret = nextUnit;
        nextUnit = getNext();
        return ret;
    }

}
