/*
 * Represents part of an ellipse as a path segment. construct turns a start point, center, radii
 * and swept angle into five stored points plus an ArcData holding the start angle and extent in
 * radians. Angles grow as y decreases, because y offsets are taken as centerY minus y.
 * getBoundingBox builds its box lazily from the stored points and ArcData and caches it.
 */
package calrira.graphics;

import calrira.errors.ConformanceException;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.InvalidArgumentException;
import calrira.function.ArcTanFunction;
import calrira.numeric.CalriraFloat;
import calrira.numeric.Numeric;
import calrira.numeric.NumericException;
import calrira.numeric.NumericMath;
import calrira.numeric.OverlapException;
import calrira.numeric.RealInterval;
import calrira.units.Unit;
import calrira.units.UnitMath;

/**
 * A shape that represents a portion of an ellipse.
 *
 */
public class EllipticalArcPathSegment extends BasicPathSegment {

    private BoundingBox bBox=null;
    /**
     * The constructor casts its Object argument to ArcData, so passing any other type throws
     * ClassCastException.
     */
    private ArcData extraData;

    public EllipticalArcPathSegment(
            CalriraPoint[] points,
            Object extraData)
    {
        super("ellipticalArc", points);
        this.extraData = (ArcData) extraData;
    }


    public static EllipticalArcPathSegment construct( 
            CalriraPoint  startPoint,
            Unit centerX, Unit centerY,
            Unit radiusX, Unit radiusY,
            Unit angularExtent,
            Environment env)
            throws EvaluationException
    {
        try {
            Unit startX = startPoint.getX();
            Unit startY = startPoint.getY();

            Unit xDiff=UnitMath.subtract(startX, centerX);
            // The reversed subtraction flips the y axis, so a start point with a smaller y than
            // the center gives a positive y difference to the arctangent.
            Unit yDiff=UnitMath.subtract(centerY, startY);

            Unit leftX = UnitMath.subtract(centerX, radiusX);
            Unit rightX = UnitMath.add(centerX, radiusX);
            Unit bottomY = UnitMath.subtract(centerY, radiusY);
            Unit topY = UnitMath.add(centerY, radiusY);

            Unit radian = GraphicsUtils.getRadian(env);

            Unit startAngle = ArcTanFunction.arctan(yDiff, xDiff, radian, env);

            double startAngleDouble = UnitMath.getDoubleValue(startAngle);

            // Check conformance of angle
            if (!UnitMath.areConformal(startAngle, radian) || !UnitMath.areConformal(angularExtent, radian)) {
                // Both the computed start angle and the caller's extent must be conformal with
                // radians; an extent with any other dimensions is rejected.
                throw new InvalidArgumentException("EllipticalArcPathSegment:  Angle does not have dimensions of an angle.", 
                        null);
            }

            Unit endAngle = UnitMath.add(startAngle, angularExtent);
            // Dividing by the radian unit leaves a dimensionless value whose scale cos and sin can
            // take. For center (0, 0), radii 2 and 1, start (2, 0) and extent pi/2, the end angle
            // is pi/2 and the end point is (0, -1).
            endAngle = UnitMath.divide(endAngle, radian);
            Numeric endAngleRadianNum = endAngle.getScale();

            Unit endX = UnitMath.add(UnitMath.multiply(NumericMath.cos(endAngleRadianNum), radiusX), centerX);
            Unit endY = UnitMath.subtract(centerY, UnitMath.multiply(NumericMath.sin(endAngleRadianNum), radiusY));

            double angularExtentDouble = UnitMath.getDoubleValue(UnitMath.divide(angularExtent, radian));

            CalriraPoint centerPoint = new CalriraPoint(centerX, centerY);
            CalriraPoint pLeftBottom = new CalriraPoint(leftX, bottomY);
            CalriraPoint pRightTop = new CalriraPoint(rightX, topY);
            CalriraPoint pEnd = new CalriraPoint(endX, endY);
            // calculateBoundingBox reads the center and the lower-left and upper-right corners
            // from indices 0, 2 and 3, so this order must be kept.
            CalriraPoint points[] = new CalriraPoint[] {
                centerPoint, startPoint, pLeftBottom, pRightTop, pEnd
                    };

            return new EllipticalArcPathSegment(points,
                    new ArcData(startAngleDouble, angularExtentDouble));
        } catch (ConformanceException nce) {
            throw new InvalidArgumentException("EllipticalArcPathSegment:  Conformance exception in construction.\n  " + nce, null); 
        } catch (NumericException ne) {
            throw new InvalidArgumentException("EllipticalArcPathSegment:  Numeric exception in construction.\n  " + ne, null); 
        } 

    }

    public boolean calculatesBoundingBox() {
        return true;
    }



    public BoundingBox getBoundingBox()
             throws ConformanceException,     
                    NumericException, 
                    OverlapException
    {
        // The unsynchronized null check avoids taking the lock once the box is cached;
        // calculateBoundingBox checks again under its lock so a second caller does not rebuild the
        // box.
        if (bBox == null) {
            calculateBoundingBox();
        }
        return bBox;
    }
    
    // Uses interval arithmetic over the range of swept angles to bound the arc.
    private synchronized void calculateBoundingBox() 
            throws ConformanceException,     
                   NumericException, 
                   OverlapException
    {
        if (bBox != null) {
            return;
        }

        CalriraPoint centerPoint=getPoint(0);
        CalriraPoint pLeftBottom=getPoint(2);
        CalriraPoint pRightTop=getPoint(3);

        Unit centerX=centerPoint.getX();
        Unit centerY=centerPoint.getY();

        Unit leftX=pLeftBottom.getX();
        Unit bottomY=pLeftBottom.getY();
        Unit rightX=pRightTop.getX();
        Unit topY=pRightTop.getY();

        Unit xExtent=UnitMath.subtract(rightX,leftX);
        Unit yExtent=UnitMath.subtract(topY,bottomY);

        // Each radius is recovered as half of the stored corner-to-corner extent rather than being
        // stored separately.
        Unit radiusX=UnitMath.halve(xExtent);
        Unit radiusY=UnitMath.halve(yExtent);

        double endAngle=extraData.startAngle + extraData.angularExtent;

        // With start 0, extent pi/2, radii 2 and 1 and center (0, 0), cos and sin both span [0,
        // 1], giving x in [0, 2] and y in [-1, 0], a box tighter than the full ellipse's corners.
        Numeric angleRange=RealInterval.construct(new CalriraFloat(extraData.startAngle),
        									      new CalriraFloat(endAngle));
        Unit endX=UnitMath.add(UnitMath.multiply(NumericMath.cos(angleRange),radiusX),centerX);
        Unit endY=UnitMath.subtract(centerY,UnitMath.multiply(NumericMath.sin(angleRange),radiusY));

        Unit fullLeftX=UnitMath.infimum(endX);
        Unit fullBottomY=UnitMath.infimum(endY);
        Unit fullRightX=UnitMath.supremum(endX);
        Unit fullTopY=UnitMath.supremum(endY);

        bBox=new BoundingBox(fullLeftX,fullBottomY,fullRightX,fullTopY);
    }

    public ArcData getExtraData()
    {
        return extraData;
    }

    public static class ArcData {
        public double startAngle;     // In radians.
        public double angularExtent;  // In radians.

        public ArcData(double startAngle, double angularExtent)
        {
            this.startAngle = startAngle;
            this.angularExtent = angularExtent;
        }
    }
}
