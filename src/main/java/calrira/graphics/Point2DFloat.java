/*
 * A mutable 2D float point with distance, scaling and rotation about a centre. The transforms
 * return new points and leave this one unchanged. The point can also be turned into a two-element
 * list expression.
 */
package calrira.graphics;

import calrira.expr.BasicListExpression;
import calrira.expr.DimensionlessUnitExpression;

public class Point2DFloat {

    public float x, y;

    public Point2DFloat(float x, float y) {
	this.x = x;
	this.y = y;
    }


    /** Returns the distance between the two given 2D points. */
    public float distance(float x1, float y1, float x2, float y2) {
	// Uses only the arguments, never this point's fields; for example, (0,0) to (3,4) gives 5.
	float dx=x1-x2, dy=y1-y2;
	return (float) Math.sqrt((dx*dx) + (dy*dy));
    }



    public static Point2DFloat scaleAround(float x, float y, float cx, float cy, float scale) {
	float rx = x-cx, ry = y-cy;
	// The offset is converted to polar form and its radius scaled. Example: (3,1) about (1,1) by 2
	// gives offset (2,0), angle 0, distance 4, result (5,1). A zero offset has angle 0, so the
	// centre is returned.
	double angle = Math.atan2(ry, rx), distance = Math.sqrt(rx*rx + ry*ry) * scale;

        return new Point2DFloat( (float)(Math.cos(angle) * distance) + cx, (float)(Math.sin(angle) * distance) + cy);
    }

    public Point2DFloat scaleAround(float centerX, float centerY, float scale) {
        return scaleAround(x, y, centerX, centerY, scale);
    }

    public Point2DFloat scaleAround(Point2DFloat p, float scale) {
        return scaleAround(x, y, p.x, p.y, scale);
    }

    public static Point2DFloat rotateAround(float x, float y, float cx, float cy, double angle) {
        // Rotation is counterclockwise in radians. Example: (2,1) about (1,1) by π/2 gives offset
        // (1,0), which becomes (0,1), result (1,2).
        float tx = x-cx, ty = y-cy, sin = (float)Math.sin(angle), cos = (float)Math.cos(angle);
        return new Point2DFloat( tx*cos - ty*sin + cx, 
                                 tx*sin + ty*cos + cy);
    }

    public Point2DFloat rotateAround(float centerX, float centerY, double angle) {
        return rotateAround(x, y, centerX, centerY, angle);
    }

    public Point2DFloat rotateAround(Point2DFloat p, double angle) {
        return rotateAround(x, y, p.x, p.y, angle);
    }

    public BasicListExpression toExpression() {
	// Produces a list holding x then y as dimensionless values.
	BasicListExpression r = new BasicListExpression(2);
	r.appendChild(DimensionlessUnitExpression.construct(x));
	r.appendChild(DimensionlessUnitExpression.construct(y));
	return r;
    }

}
