/*
 * Holds one two-dimensional point as a pair of Unit coordinates, built either directly or from a
 * two-element list expression and turned back into such a list by toExpression. scaleAndTranslate
 * returns a new point and leaves this one unchanged.
 */
package calrira.graphics;

import calrira.errors.ConformanceException;
import calrira.expr.BasicListExpression;
import calrira.expr.BasicUnitExpression;
import calrira.expr.InvalidArgumentException;
import calrira.expr.InvalidChildException;
import calrira.expr.ListExpression;
import calrira.function.BuiltinFunctionSource;
import calrira.numeric.NumericException;
import calrira.units.Unit;
import calrira.units.UnitMath;

/**
 * A class to store points along a path.
 *
 */
public class CalriraPoint {
    private Unit x,y;

    public CalriraPoint(Unit x, Unit y)
    {
        this.x = x;
        this.y = y;
    }

    public CalriraPoint(ListExpression list)
      throws InvalidArgumentException
    {
        // A list of any other length is rejected, so (1, 2, 3) fails rather than having its third
        // element dropped.
        if (list.getChildCount() != 2) {
            throw new InvalidArgumentException("CalriraPoint:  attempted to " +
              "construct a two-dimensional point from a list with " + 
              list.getChildCount() + " elements.", list);
        }

        // Failures to look up an element are rewrapped as InvalidArgumentException, so callers see
        // one exception type for a bad list.
        try {
            x = BuiltinFunctionSource.getUnitValue(list.getChild(0));
            y = BuiltinFunctionSource.getUnitValue(list.getChild(1));
        } catch (InvalidChildException ice) {
            throw new InvalidArgumentException("CalriraPoint:  Unexpected InvalidChildException " + ice, list);
        }

    }

    public Unit getX()
    {
        return x;
    }

    public Unit getY()
    {
        return y;
    }

    // Scale the coordinates, then add stuff to them.
    public CalriraPoint scaleAndTranslate(Unit xScale, Unit yScale, 
                                        Unit xTrans, Unit yTrans)
     throws NumericException,
            ConformanceException
    {
        Unit newX = x;
        Unit newY = y;

        // A null factor or offset leaves that coordinate as it is; scaling comes before
        // translation, so x = 2 with xScale 3 and xTrans 1 gives 7, not 9.
        if (xScale != null)
            newX = UnitMath.multiply(newX, xScale);

        if (yScale != null)
            newY = UnitMath.multiply(newY, yScale);

        if (xTrans != null)
            newX = UnitMath.add(newX, xTrans);

        if (yTrans != null)
            newY = UnitMath.add(newY, yTrans);

        return new CalriraPoint(newX, newY);
    }

    public ListExpression toExpression() {
        BasicListExpression bl = new BasicListExpression(2);
        bl.appendChild(BasicUnitExpression.construct(x));
        bl.appendChild(BasicUnitExpression.construct(y));
        return bl;
    }
}
