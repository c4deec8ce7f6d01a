package calrira.expr;

import calrira.units.Unit;

/**
 * An interface to represent units as evaluable expressions.
 *
 *
 */

public interface UnitExpression
extends HashingExpression
{

    /**
     * The String constant denoting this type of expression.
     */

    public static final String TYPE = "Unit";

    /**
     * Gets the unit associated with this object.
     * @return The unit associated with this object.
     */
    public Unit getUnit();
}
