package calrira.graphics;

import calrira.errors.ConformanceException;
import calrira.expr.Environment;
import calrira.numeric.NumericException;
import calrira.numeric.OverlapException;
import calrira.units.DimensionManager;
import calrira.units.DimensionlessUnit;
import calrira.units.Unit;
import calrira.units.UnitMath;

/**
 * An immutable axis-aligned box with Unit coordinates. The y axis points down, so top is the
 * smaller y value and bottom the larger. The constructors order the corners, so a box built from
 * flipped corners (for example after a negative scale) is still well formed.
 */
public class BoundingBox {

    private final Unit left, top, right, bottom;

    // Worked out once in the constructor, so the getters never throw.
    private final Unit width, height, centerX, centerY;

    public BoundingBox(Unit left, Unit top, Unit right, Unit bottom)
        throws ConformanceException, NumericException, OverlapException {
        this(left, top, right, bottom, null, true);
    }

    /**
     * An unfilled box with a stroke width grows by half the stroke on every side, since the
     * stroke is centered on the outline. A filled box or a null stroke width leaves it as given.
     */
    public BoundingBox(Unit left, Unit top, Unit right, Unit bottom, Unit strokeWidth, boolean filled)
        throws ConformanceException, NumericException, OverlapException {
        if (UnitMath.compare(left, right) > 0) {
            Unit t = left; left = right; right = t;
        }
        if (UnitMath.compare(top, bottom) > 0) {
            Unit t = top; top = bottom; bottom = t;
        }

        if (!filled && strokeWidth != null) {
            Unit half = UnitMath.halve(strokeWidth);
            left = UnitMath.subtract(left, half);
            top = UnitMath.subtract(top, half);
            right = UnitMath.add(right, half);
            bottom = UnitMath.add(bottom, half);
        }

        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        width = UnitMath.subtract(right, left);
        height = UnitMath.subtract(bottom, top);
        centerX = UnitMath.add(left, UnitMath.halve(width));
        centerY = UnitMath.add(top, UnitMath.halve(height));
    }

    /** A dimensionless box, as used for pixel coordinates. */
    public BoundingBox(int left, int top, int right, int bottom)
        throws ConformanceException, NumericException, OverlapException {
        this(DimensionlessUnit.construct(left), DimensionlessUnit.construct(top),
             DimensionlessUnit.construct(right), DimensionlessUnit.construct(bottom));
    }

    public Unit getLeft() {
        return left;
    }

    public Unit getTop() {
        return top;
    }

    public Unit getRight() {
        return right;
    }

    public Unit getBottom() {
        return bottom;
    }

    public Unit getWidth() {
        return width;
    }

    public Unit getHeight() {
        return height;
    }

    public Unit getCenterX() {
        return centerX;
    }

    public Unit getCenterY() {
        return centerY;
    }

    /**
     * The smallest box holding both. A null box stands for no extent, so the other one is
     * returned; both null gives null.
     */
    public static BoundingBox union(BoundingBox a, BoundingBox b)
        throws ConformanceException, NumericException, OverlapException {
        if (a == null)
            return b;
        if (b == null)
            return a;

        return new BoundingBox(UnitMath.min(a.left, b.left), UnitMath.min(a.top, b.top),
                               UnitMath.max(a.right, b.right), UnitMath.max(a.bottom, b.bottom));
    }

    /**
     * The region both boxes cover. Null (no extent) if either is null or if they do not overlap;
     * boxes that only touch give a box of zero width or height.
     */
    public static BoundingBox intersection(BoundingBox a, BoundingBox b)
        throws ConformanceException, NumericException, OverlapException {
        if (a == null || b == null)
            return null;

        Unit l = UnitMath.max(a.left, b.left);
        Unit t = UnitMath.max(a.top, b.top);
        Unit r = UnitMath.min(a.right, b.right);
        Unit bt = UnitMath.min(a.bottom, b.bottom);

        if (UnitMath.compare(l, r) > 0 || UnitMath.compare(t, bt) > 0)
            return null;

        return new BoundingBox(l, t, r, bt);
    }

    /** True if (x, y) lies inside the box or on its edge. */
    public boolean isInside(Unit x, Unit y)
        throws ConformanceException, NumericException, OverlapException {
        return UnitMath.compare(x, left) >= 0 && UnitMath.compare(x, right) <= 0 &&
               UnitMath.compare(y, top) >= 0 && UnitMath.compare(y, bottom) <= 0;
    }

    /** Multiplies every coordinate by the scale factors (scaling about the origin). */
    public BoundingBox scale(Unit xScale, Unit yScale)
        throws ConformanceException, NumericException, OverlapException {
        return new BoundingBox(UnitMath.multiply(left, xScale), UnitMath.multiply(top, yScale),
                               UnitMath.multiply(right, xScale), UnitMath.multiply(bottom, yScale));
    }

    /** Moves the box by (dx, dy). */
    public BoundingBox translate(Unit dx, Unit dy)
        throws ConformanceException, NumericException, OverlapException {
        return new BoundingBox(UnitMath.add(left, dx), UnitMath.add(top, dy),
                               UnitMath.add(right, dx), UnitMath.add(bottom, dy));
    }

    /** Scales about the origin, then translates: x becomes x*xScale + xTranslation. */
    public BoundingBox scaleAndTranslate(Unit xScale, Unit yScale, Unit xTranslation, Unit yTranslation)
        throws ConformanceException, NumericException, OverlapException {
        return scale(xScale, yScale).translate(xTranslation, yTranslation);
    }

    /**
     * The box that holds all four transformed corners, so a rotated box grows to fit. A null or
     * identity transformer returns this box.
     */
    public BoundingBox transform(CoordinateTransformer ct)
        throws ConformanceException, NumericException, OverlapException {
        if (ct == null || ct.isIdentity())
            return this;

        CalriraPoint[] p = { ct.transform(left, top), ct.transform(right, top),
                             ct.transform(left, bottom), ct.transform(right, bottom) };
        Unit minX = p[0].getX(), maxX = minX, minY = p[0].getY(), maxY = minY;
        for (int i = 1; i < p.length; i++) {
            minX = UnitMath.min(minX, p[i].getX());
            maxX = UnitMath.max(maxX, p[i].getX());
            minY = UnitMath.min(minY, p[i].getY());
            maxY = UnitMath.max(maxY, p[i].getY());
        }
        return new BoundingBox(minX, minY, maxX, maxY);
    }

    public String toString(Environment env) {
        DimensionManager dm = env.getDimensionManager();
        return "left=" + UnitMath.toString(left, dm) + ", top=" + UnitMath.toString(top, dm) +
               ", right=" + UnitMath.toString(right, dm) + ", bottom=" + UnitMath.toString(bottom, dm);
    }
}
