/*
 * Keeps an axis-aligned rectangle as float min and max bounds, with all four NaN meaning an empty
 * box. addPoint grows a box in place, while union, intersection, scaleAround and expand return new
 * boxes and leave their inputs alone. The four-value constructor sorts each axis pair, so boxes it
 * builds have min <= max.
 */
package calrira.graphics;

public class BoundingBox2DFloat {

    /**
     * Bounds are NaN together or numbers together; isEmpty, and so every empty check in the class,
     * reads only minX.
     */
    private float minX = Float.NaN; // NaN marks an empty box
    private float maxX = Float.NaN;
    private float minY = Float.NaN;
    private float maxY = Float.NaN;

    public BoundingBox2DFloat() {
        // this is for the empty box
    }

    public BoundingBox2DFloat(float minX, float minY) {
        // Creates a minimal bounding box around a single point.
        this.minX = minX;
        this.maxX = minX;
        this.minY = minY;
        this.maxY = minY;
    }

    /**
     * Corners may come in either order: (5, 1, 2, 4) gives x 2..5 and y 1..4.
     */
    public BoundingBox2DFloat(float minX, float minY, float maxX, float maxY) {
        // Creates a bounding box around a given area, ordering the corners.
        if (minX<maxX) {
            this.minX = minX;
            this.maxX = maxX;
        } else {
            this.minX = maxX;
            this.maxX = minX;
        }
        if (minY<maxY) {
            this.minY = minY;
            this.maxY = maxY;
        } else {
            this.minY = maxY;
            this.maxY = minY;
        }
    }

    public BoundingBox2DFloat(BoundingBox2DFloat bb) {
        minX = bb.minX;
        maxX = bb.maxX;
        minY = bb.minY;
        maxY = bb.maxY;
    }

    public BoundingBox2DFloat(Point2DFloat point) {
        this(point.x, point.y);
    }

    public BoundingBox2DFloat(Point2DFloat point1, Point2DFloat point2) {
        this(point1.x, point1.y, point2.x, point2.y);
    }

    public void addPoint(float x, float y) {
        // add single point to existing bounding box,
        // this can make it bigger but not smaller...
        if (isEmpty()) {
            // if empty box, then just make point as the new box
            this.minX = x;
            this.maxX = x;
            this.minY = y;
            this.maxY = y;
        } else {
            if (x<minX) {
                minX = x;
            }
            if (x>maxX) {
                maxX = x;
            }
            if (y<minY) {
                minY = y;
            }
            if (y>maxY) {
                maxY = y;
            }
        }
    }

    public void addPoint(Point2DFloat point) {
        addPoint(point.x, point.y);
    }

    public float getMinX() {
        return minX;
    }

    public float getMaxX() {
        return maxX;
    }

    public float getMinY() {
        return minY;
    }

    public float getMaxY() {
        return maxY;
    }

    public boolean isEmpty() {
        return Float.isNaN(minX);
    }

    /**
     * Takes the smaller mins and larger maxes, e.g. [0,2]x[0,2] with [1,3]x[-1,1] gives
     * [0,3]x[-1,2]; an empty argument is skipped, and two empty ones give an empty box.
     */
    public static BoundingBox2DFloat union(BoundingBox2DFloat bb1, BoundingBox2DFloat bb2) {
        if (bb1.isEmpty()) {
            return new BoundingBox2DFloat(bb2);
        } else if (bb2.isEmpty()) {
            return new BoundingBox2DFloat(bb1);
        } else {
            return new BoundingBox2DFloat(
                    Math.min(bb1.minX, bb2.minX), Math.min(bb1.minY, bb2.minY),
                    Math.max(bb1.maxX, bb2.maxX), Math.max(bb1.maxY, bb2.maxY));
        }
    }

    public BoundingBox2DFloat intersection(BoundingBox2DFloat bb1, BoundingBox2DFloat bb2) {
        if (bb1.isEmpty() || bb2.isEmpty()) {
            return new BoundingBox2DFloat();
        }

        float minX = Math.max(bb1.minX, bb2.minX);
        float minY = Math.max(bb1.minY, bb2.minY);
        float maxX = Math.min(bb1.maxX, bb2.maxX);
        float maxY = Math.min(bb1.maxY, bb2.maxY);

        // Only a strict gap empties the result: the same two boxes give [1,2]x[0,1], while boxes
        // that merely touch, like x ranges [0,1] and [1,2], give a zero-width box at x=1.
        if (minX>maxX || minY>maxY) {
            return new BoundingBox2DFloat();
        }
        return new BoundingBox2DFloat(minX, minY, maxX, maxY);
    }

    /**
     * Edges count as inside; an empty box contains nothing, whatever x and y are.
     */
    public boolean isInside(float x, float y) {
        return (! isEmpty()) && (x>=minX) && (x<=maxX) && (y>=minY) && (y<=maxY);
    }

    @Override
    public String toString() {
        if (isEmpty()) {
            // check for empty box here
            return "empty";
        } else {
            return (("minX=" + minX) + ", maxX=" + maxX) + ", minY=" + minY + ", maxY=" + maxY;
        }
    }

    /**
     * Maps the two corners with Point2DFloat.scaleAround and rebuilds through the sorting
     * constructor, so the result is ordered whichever way the corners land.
     */
    public BoundingBox2DFloat scaleAround(float x, float y, float s) {
        Point2DFloat p1 = Point2DFloat.scaleAround(minX, minY, x, y, s);
        Point2DFloat p2 = Point2DFloat.scaleAround(maxX, maxY, x, y, s);
        return new BoundingBox2DFloat(p1.x, p1.y, p2.x, p2.y);
    }

    public BoundingBox2DFloat expand(float d) {
        return expand(d,d);
    }

    public BoundingBox2DFloat expand(float dx, float dy) {
        return expand(dx,dy,dx,dy);
    }

    /**
     * The sorting constructor re-orders each axis of the result, and an empty box stays empty
     * since NaN minus or plus anything is NaN.
     */
    public BoundingBox2DFloat expand(float mindx, float mindy, float maxdx, float maxdy) {
        return new BoundingBox2DFloat(minX-mindx, minY-mindy, maxX+maxdx, maxY+maxdy);
    }
}
