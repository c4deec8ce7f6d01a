/*
 * Keeps an axis-aligned box in three dimensions as float min and max bounds per axis, with NaN in
 * all six marking the empty box. addPoint widens a box in place; union, intersection and expand
 * return a fresh box in every branch, built through constructors that copy or re-sort, so their
 * inputs are not changed. Every emptiness test goes through isEmpty, which reads minX only.
 */
package calrira.graphics;

public class BoundingBox3DFloat {

    /**
     * All six bounds stay NaN or stay numbers together; a box is empty exactly when minX is NaN.
     */
    private float minX = Float.NaN; // NaN marks an empty box
    private float maxX = Float.NaN;
    private float minY = Float.NaN;
    private float maxY = Float.NaN;
    private float minZ = Float.NaN;
    private float maxZ = Float.NaN;

    public BoundingBox3DFloat() {
        // this is for the empty box
    }

    public BoundingBox3DFloat(float minX, float minY, float minZ) {
        // Creates a minimal bounding box around a single point.
        this.minX = minX;
        this.maxX = minX;
        this.minY = minY;
        this.maxY = minY;
        this.minZ = minZ;
        this.maxZ = minZ;
    }

    /**
     * Each axis pair is sorted separately, so (4, 0, 9, 1, 3, 2) gives x 1..4, y 0..3 and z 2..9.
     */
    public BoundingBox3DFloat(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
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
        if (minZ<maxZ) {
            this.minZ = minZ;
            this.maxZ = maxZ;
        } else {
            this.minZ = maxZ;
            this.maxZ = minZ;
        }
    }

    /**
     * Copies all six bounds, so the new box and bb can then grow independently.
     */
    public BoundingBox3DFloat(BoundingBox3DFloat bb) {
        minX = bb.minX;
        maxX = bb.maxX;
        minY = bb.minY;
        maxY = bb.maxY;
        minZ = bb.minZ;
        maxZ = bb.maxZ;
    }

    public BoundingBox3DFloat(Point3DFloat point) {
        this(point.x, point.y, point.z);
    }

    public BoundingBox3DFloat(Point3DFloat point1, Point3DFloat point2) {
        this(point1.x, point1.y, point1.z, point2.x, point2.y, point2.z);
    }

    public void addPoint(float x, float y, float z) {
        // add single point to existing bounding box,
        // this can make it bigger but not smaller...
        if (isEmpty()) {
            // if empty box, then just make point as the new box
            this.minX = x;
            this.maxX = x;
            this.minY = y;
            this.maxY = y;
            this.minZ = z;
            this.maxZ = z;
        } else {
            // Each of the six bounds moves only if the point lies past it, so adding (5, 0, 0) to
            // the cube [0,1]^3 raises maxX to 5 and leaves the rest.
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
            if (z<minZ) {
                minZ = z;
            }
            if (z>maxZ) {
                maxZ = z;
            }
        }
    }

    public void addPoint(Point3DFloat point) {
        addPoint(point.x, point.y, point.z);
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

    public float getMinZ() {
        return minZ;
    }

    public float getMaxZ() {
        return maxZ;
    }

    public boolean isEmpty() {
        return Float.isNaN(minX);
    }

    /**
     * Uses only its two arguments, not the box it is called on; with both non-empty each axis
     * takes the lower min and higher max, and an empty argument just yields a copy of the other.
     */
    public BoundingBox3DFloat union(BoundingBox3DFloat bb1, BoundingBox3DFloat bb2) {
        if (bb1.isEmpty()) {
            return new BoundingBox3DFloat(bb2);
        } else if (bb2.isEmpty()) {
            return new BoundingBox3DFloat(bb1);
        } else {
            return new BoundingBox3DFloat(
                    Math.min(bb1.minX, bb2.minX), Math.min(bb1.minY, bb2.minY), Math.min(bb1.minZ, bb2.minZ),
                    Math.max(bb1.maxX, bb2.maxX), Math.max(bb1.maxY, bb2.maxY), Math.max(bb1.maxZ, bb2.maxZ));
        }
    }

    public BoundingBox3DFloat intersection(BoundingBox3DFloat bb1, BoundingBox3DFloat bb2) {
        if (bb1.isEmpty() || bb2.isEmpty()) {
            return new BoundingBox3DFloat();
        }

        float minX = Math.max(bb1.minX, bb2.minX);
        float minY = Math.max(bb1.minY, bb2.minY);
        float minZ = Math.max(bb1.minZ, bb2.minZ);
        float maxX = Math.min(bb1.maxX, bb2.maxX);
        float maxY = Math.min(bb1.maxY, bb2.maxY);
        float maxZ = Math.min(bb1.maxZ, bb2.maxZ);

        // A strict gap on any single axis empties the result; cubes [0,2]^3 and [1,3]^3 overlap in
        // [1,2]^3, and cubes touching at one face give a zero-thickness box.
        if (minX>maxX || minY>maxY || minZ>maxZ) {
            return new BoundingBox3DFloat();
        }
        return new BoundingBox3DFloat(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * Inclusive on all six faces, and false for every point when the box is empty.
     */
    public boolean isInside(float x, float y, float z) {
        return (! isEmpty()) && (x>=minX) && (x<=maxX) && (y>=minY) && (y<=maxY) && (z>=minZ) && (z<=maxZ);
    }

    public BoundingBox3DFloat expand(float d) {
        return expand(d,d,d);
    }

    public BoundingBox3DFloat expand(float dx, float dy, float dz) {
        return expand(dx,dy,dz,dx,dy,dz);
    }

    /**
     * Subtracts the min deltas and adds the max deltas, then re-sorts each axis through the
     * six-value constructor; an empty box stays empty because its NaN bounds stay NaN.
     */
    public BoundingBox3DFloat expand(float mindx, float mindy, float mindz, float maxdx, float maxdy, float maxdz) {
        return new BoundingBox3DFloat(minX-mindx, minY-mindy, minZ-mindz,
                maxX+maxdx, maxY+maxdy, maxZ+maxdz);
    }

    @Override
    public String toString() {
        if (isEmpty()) {
            // check for empty box here
            return "empty";
        } else {
            return ((("minX=" + minX) + ", maxX=" + maxX) + ", minY=" + minY + ", maxY=" + maxY) + ", minZ=" + minZ + ", maxZ=" + maxZ;
        }
    }
}
