package calrira.graphics;

/**
 * A geometric plane is a 2-dimensional "flat surface" which extends
 * off to infinity. Even though a plane does not have boundaries, it
 * divides the 3-space into two connected regions (half-spaces).  It
 * is defined by an equation <code>Ax + By + Cz + D = 0</code>,
 * although in vector notation <code>N * X = -D</code> is usually more
 * useful, because the coefficients [A, B, C] of <code>N</code>
 * constitute a vector perpendicular to the plane, sometimes called
 * the <em>normal vector</em> of the plane.
 */

public class Plane3DFloat {


    /**
     * Null until first needed when the plane was given as coefficients or three points; getNormal
     * fills it in.
     */
    private Point3DFloat normal = null;

    // The components of the plane's equation
    private float A, B, C, D;

    /**
     * Constructor using the normal vector form of the plane's equation:
     * <p>
     * A*x + B*y + C*z + D = 0
     * <p>
     */
    public Plane3DFloat(float A, float B, float C, float D) {
	this.A = A;
	this.B = B;
	this.C = C;
	this.D = D;
	normal = null;
    }

    /**
     * Constructor using a point within the plane, and the plane's
     * normal vector.
     * <p>
     *   @param px Point on the plane
     *   @param py Point on the plane
     *   @param pz Point on the plane
     */
    public Plane3DFloat(float px, float py, float pz, float nx, float ny, float nz) {
	this.A = nx;
	this.B = ny;
	this.C = nz;
	// D = -(N·P), so that the given point satisfies the equation. Example: normal (0,0,1) through
	// (0,0,5) gives D=-5, the plane z=5.
	this.D = -nx*px + -ny*py + -nz*pz;
	normal = Point3DFloat.makeNormal(nx, ny, nz);
    }


    /**
     * Constructor using a point within the plane, and the plane's normal vector
     *
     * @param point Point on the plane
     * @param vec The plane's normal vector
     */
    public Plane3DFloat(Point3DFloat point, Point3DFloat vec) {
	A = vec.x;
	B = vec.y;
	C = vec.z;
	// A, B and C keep the unnormalized vector; only the cached normal is normalized.
	D = -A*point.x + -B*point.y + -C*point.z;
	normal = vec.normalize();
    }


    /**
     * Constructor using three points within the plane.
     *
     * @param v1 First point
     * @param v2 Second point
     * @param v3 Third point
     */
    public Plane3DFloat(Point3DFloat v1, Point3DFloat v2, Point3DFloat v3) {
	// The normal is (v2-v1)×(v3-v1), so reversing the order of the points flips which side counts
	// as above.
	Point3DFloat vec = Plane3DFloat.crossProduct(v1, v2, v3);
	A = vec.x;
	B = vec.y;
	C = vec.z;
	D = -A*v1.x + -B*v1.y + -C*v1.z;
	normal = null;
    }

    /** Get the normal (normalized) vector of this plane */
    public synchronized Point3DFloat getNormal() {
        if (normal == null) {
            normal = Point3DFloat.makeNormal(A,B,C);
	}
        return normal;
    }

    /**
     * Calculates the cross product of the vector from a to b with the
     * vector from a to c.
     *
     * @param a The common start point of both vectors
     * @param b The first vector end point
     * @param c The second vector end point
     * @return The cross product
     */
    public static Point3DFloat crossProduct(Point3DFloat a, Point3DFloat b, Point3DFloat c) {
	return crossProduct(new Point3DFloat( b.x - a.x, b.y - a.y, b.z - a.z),
			    new Point3DFloat( c.x - a.x, c.y - a.y, c.z - a.z));
    }

    /**
     * Calculates the cross product of two vectors. By convention, the X
     * axis is the cross product of the Y and Z axes. Reverse the order
     * of the arguments to get the opposite vector.
     *
     * @param v1 The first vector
     * @param v2 The second vector
     * @return The cross product
     */
    public static Point3DFloat crossProduct(Point3DFloat v1, Point3DFloat v2) {
	return new Point3DFloat(v1.y * v2.z - v1.z * v2.y,
				v1.z * v2.x - v1.x * v2.z,
				v1.x * v2.y - v1.y * v2.x);
    }

    /** Return the length of the cross product of the given vectors. */
    public static float crossProductLength(Point3DFloat v1, Point3DFloat v2) {
        return crossProductLength(v1.x, v1.y, v1.z, v2.x, v2.y, v2.z);
    }

    /** Return the length of the cross product of the given vectors. */
    public static float crossProductLength(float x1, float y1, float z1, float x2, float y2, float z2) {
        // Computed inline from components, with no intermediate point objects.
        float x3 = y1*z2 - z1*y2,
            y3 = z1*x2 - x1*z2,
            z3 = x1*y2 - y1*x2;
        return (float) Math.sqrt(x3*x3 + y3*y3 + z3*z3);
    }


    /** Returns the dot product of the two vectors. */
    public static float dotProduct(Point3DFloat v1, Point3DFloat v2) {
        return v1.x * v2.x + v1.y * v2.y + v1.z * v2.z;
    }


    /**
     * Calculates the signed distance from this plane to the given
     * point A positive distance implies the point is "above" this
     * plane. "Above" means that the point is on the side of the plane
     * to which the normal vector points.
     * <p>
     *
     * @param x Coordinate of the point
     * @param y Coordinate of the point
     * @param z Coordinate of the point
     * @return the signed distance
     */
    public float signedDistanceFloat(float x, float y, float z) {
	// Divides by |N| because the coefficients need not be normalized. Example: the plane z=5 and
	// the point (0,0,8) give 3.
	return (float) ((A*x + B*y + C*z + D)/Math.sqrt(A*A + B*B + C*C));
    }


    /** Compute if the point given is "inside" the plane.  This result is
	the same as the result of inequality equation
	<code>Ax+By+Cz+D &lt;= 0</code>. */
    public boolean isInside(float x, float y, float z) {
	// Only the sign matters here, so there is no normalization. Points on the plane count as
	// inside, and inside is the side opposite the normal.
	return ((A*x + B*y + C*z + D) <= 0);
    }


    public boolean isInside(Point3DFloat p) {
	return isInside(p.x, p.y, p.z);
    }

    public String toString() {
	return "Plane3DFloat: [\n"      +
	    "   A=" + A   + "\n"    +
	    "   B=" + B   + "\n"    +
	    "   C=" + C   + "\n"    +
	    "   D=" + D   + " ]";  
    }
}
