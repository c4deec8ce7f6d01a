package calrira.graphics;

import calrira.errors.ConformanceException;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.numeric.NumericException;
import calrira.numeric.OverlapException;
import calrira.units.Unit;
import calrira.units.UnitMath;

public class PathSegmentFactory 
{

    /**
     * With no extra data, any type becomes a basic segment. With extra data, only "ellipticalArc"
     * is handled; any other type prints a message and returns null, which callers must handle. A
     * null type with extra data throws.
     */
    public static PathSegment create(String type, CalriraPoint[] points, Object extra) 
    {
	PathSegment p;

	if (extra == null) 
	{
	    p = new BasicPathSegment(type, points);
	} 
	else 
	{
	    if (type.equals("ellipticalArc")) 
	    {
		p = new EllipticalArcPathSegment(points, extra);
	    } 
	    else 
	    {
		System.err.println("PathSegmentFactory.create: Unhandled type " + type);
		p = null;
	    }
	}

	return p;
    }

    public static PathSegment createLine(CalriraPoint lineTo) {
	// Holds only the end point; the start is the path's current point.
	return new BasicPathSegment("line", new CalriraPoint[] { lineTo } );
    }

    public static PathSegment createMoveTo(CalriraPoint moveTo) {
	return new BasicPathSegment("moveTo", new CalriraPoint[] { moveTo } ); 
    }

    /** Create a simple quadratic curve, where the first point is a control
	point between the current point and lineTo, which acts like a
	gravitational attractor. */
    public static PathSegment createQuadratic(CalriraPoint controlPoint, CalriraPoint lineTo) {
	return new BasicPathSegment("quadratic", new CalriraPoint[] { controlPoint, lineTo } );
    }

    /** Create a cubic Bezier curve from the current point to the last point,
	with controlPoint1 and controlPoint2 being control points. */
    public static PathSegment createCubic(CalriraPoint controlPoint1, CalriraPoint controlPoint2, CalriraPoint lineTo) {
	return new BasicPathSegment("cubic", new CalriraPoint[] { controlPoint1, controlPoint2, lineTo });
    }

    /** Creates a line segment representing an ellipse */
    private static PathSegment createEllipse(CalriraPoint lowerLeft, CalriraPoint upperRight) {
	// Expects the corners already ordered, smaller coordinates first.
	return new BasicPathSegment("ellipse", new CalriraPoint[] { lowerLeft, upperRight });
    }

    /** Creates an ellipse bounded by the rectangle with the corners
        (x1, y1) and (x2, y2), which may be given in either order. */
    public static PathSegment createEllipseSides(Unit x1, Unit y1, Unit x2, Unit y2) 
        throws ConformanceException, NumericException, OverlapException 
    {
	// Because the corners are sorted here, negative widths or heights passed through
	// createEllipseSize still give a valid rectangle.
	Unit bigX, littleX, bigY, littleY;

	// Orders each axis so that the first point holds both smaller values. When values are equal
	// either branch gives the same result.
	if (UnitMath.compare(x1, x2) > 0) { bigX = x1; littleX = x2; } else { bigX = x2; littleX = x1; }
	if (UnitMath.compare(y1, y2) > 0) { bigY = y1; littleY = y2; } else { bigY = y2; littleY = y1; }

	return createEllipse(new CalriraPoint(littleX, littleY), new CalriraPoint(bigX, bigY));
    }


    /** Creates an ellipse with the given parameters.  This represents the visual rect of the 
     *  ellipse.
     *  <em>x</em> and <em>y</em> give one corner of the rectangle surrounding the ellipse.
     *  <em>width</em> is the horizontal width of the ellipse.
     *  <em>height</em> is the total height of the ellipse.
     * */
    public static PathSegment createEllipseSize(Unit x, Unit y, Unit width, Unit height) 
	throws ConformanceException, NumericException, OverlapException 
    {
	// Convert width/height into the opposite corner
	return createEllipseSides(x, y, UnitMath.add(x, width), UnitMath.add(y, height));
    }

    /** Creates an ellipse with the given parameters.  This represents the visual rect of the 
     *  ellipse.
     *  <em>x</em> and <em>y</em> represent the center of the ellipse.
     *  <em>width</em> is the horizontal width of the entire ellipse.
     *  <em>height</em> is the total height of the entire ellipse.
    */
    public static PathSegment createEllipseCenter(Unit x, Unit y, Unit width, Unit height)
	throws ConformanceException, NumericException, OverlapException 
    {
	// Example: center (10,4) with width 6 and height 2 gives the corners (7,3) and (13,5).
	Unit halfWidth = UnitMath.halve(width), halfHeight = UnitMath.halve(height);
	return createEllipseSides(UnitMath.subtract(x, halfWidth), UnitMath.subtract(y, halfHeight), UnitMath.add(x,
														 halfWidth), UnitMath.add(y, halfHeight));
    }


    /** Creates an ellipse or elliptical arc with the given parameters.
     *  <em>center</em> is the center of the whole ellipse, even if this is an arc.
     */
    public static PathSegment createEllipticalArc(CalriraPoint center, Unit x_semimajor, Unit y_semiminor, Unit start, Unit end, Unit direction, 
						  Environment env) 
	throws EvaluationException 
    {
	return EllipticalArcPathSegment.construct(center, x_semimajor, y_semiminor, start, end, direction, env);
    }

    /** Creates a circular arc with the given parameters.   
     *  <em>center</em> is the center of the whole circle, even if this is an arc.
     *  The radius is the distance from the center to (start_x, start_y).
     */
    public static PathSegment createCircularArcCenterAngle(CalriraPoint center, Unit start_x, Unit start_y, Unit angle, Environment env) 
	throws ConformanceException, NumericException, OverlapException, EvaluationException 
    {
	Unit center_x = center.getX(), center_y = center.getY();

	return createEllipticalArc(center, start_x, start_y, 
				   UnitMath.sqrt(UnitMath.add(UnitMath.square(UnitMath.subtract(start_x, center_x)),
					      UnitMath.square(UnitMath.subtract(start_y, center_y)))), 
				   UnitMath.sqrt(UnitMath.add(UnitMath.square(UnitMath.subtract(start_x, center_x)),
					      UnitMath.square(UnitMath.subtract(start_y, center_y)))), 
                                           angle, env);
    }


    /**
     * Has no points. Every call to createClose returns this same instance, so it must not be
     * modified.
     */
    private static final BasicPathSegment CLOSE_INSTANCE = new BasicPathSegment("close", null);

    /** Creates the "fake" segment that signals that the path is to be closed. */
    public static PathSegment createClose() {
	return CLOSE_INSTANCE;
    }

}
