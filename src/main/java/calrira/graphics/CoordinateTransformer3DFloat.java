package calrira.graphics;

import calrira.expr.InvalidArgumentException;

/**
 * This class represents a 3D transformation matrix using single-precision
 * (32-bit) floats for the matrix element values.  This class is not
 * intended to be used directly by user-level code but can be used by
 * low-level code because float values are often used for drawing.
 *
 * This transformation is actually represented as a 4 x 4 matrix, with the
 * last row hard-wired to [0 0 0 1].
 */

public class CoordinateTransformer3DFloat {

    /** There is a certain small level of numeric error that we permit
        to represent a value as zero. */
    private final static float TOLERANCE = 1e-09f;


    /**
     * Shared identity returned by makeRotateX/Y/Z for a zero angle and by makeRotateXYZ when all
     * angles are zero. Code that writes fields must never write to a returned transformer, since
     * it may be this instance.
     */
    private final static CoordinateTransformer3DFloat IDENTITY = new CoordinateTransformer3DFloat();

    /**
     * Only the top three rows are stored. The fourth row is always taken to be [0 0 0 1], so
     * transform never divides by a w term.
     */
    private float m11 = 0.0f;
    private float m12 = 0.0f;
    private float m13 = 0.0f;
    private float m14 = 0.0f;

    private float m21 = 0.0f;
    private float m22 = 0.0f;
    private float m23 = 0.0f;
    private float m24 = 0.0f;

    private float m31 = 0.0f;
    private float m32 = 0.0f;
    private float m33 = 0.0f;
    private float m34 = 0.0f;

    /**
     * Create an empty identity matrix
     */
    private CoordinateTransformer3DFloat() {
        // The factories below start from this identity and overwrite only the entries they need.
        // makeTranslate keeps this diagonal, and makeScale keeps the zero translation.
        m11 = 1.0f;
        m22 = 1.0f;
        m33 = 1.0f;
    }


    /** Construct a transformer directly from matrix elements.  Note that
        the transformation matrix will be the following 12 elements,
        from top to bottom, left to right:

        | m11 m12 m13 m14 |
        | m21 m22 m23 m24 |
        | m31 m32 m33 m34 |
        |   0   0   0   1 |
    */
    public CoordinateTransformer3DFloat(float m11, float m12, float m13, float m14,
                                        float m21, float m22, float m23, float m24,
                                        float m31, float m32, float m33, float m34) {
        this.m11 = m11;
        this.m12 = m12;
        this.m13 = m13;
        this.m14 = m14;

        this.m21 = m21;
        this.m22 = m22;
        this.m23 = m23;
        this.m24 = m24;

        this.m31 = m31;
        this.m32 = m32;
        this.m33 = m33;
        this.m34 = m34;
    }


    /** Construct a new CoordinateTransformer3DFloat which corresponds to the
        rotation around the specified axis by a certain amount.

    @param  angle The angle (in radians) to rotate around the direction vector.

    @param dx The x-coordinate of a direction vector around which to rotate.
    @param dy The y-coordinate of a direction vector around which to rotate.
    @param dz The z-coordinate of a direction vector around which to rotate.

    @param  x The x-coordinate of a point on the axis about which to rotate.
    @param  y The y-coordinate of a point on the axis about which to rotate.
    @param  z The z-coordinate of a point on the axis about which to rotate.

    @exception InvalidArgumentException The specified direction vector
        has almost zero length
    */

    public static CoordinateTransformer3DFloat makeRotate(float x, float y,
                                                          float z, float dx, float dy, float dz, double angle)
        throws InvalidArgumentException  {
        // The direction need not have unit length, because it is divided by its length below. So
        // (0,0,2) gives the same rotation as (0,0,1).
        float length = Point3DFloat.length(dx, dy, dz);
        // A zero-length direction would make the divisions below produce infinite or NaN entries,
        // so it is rejected first.
        if (length < TOLERANCE)
            throw new InvalidArgumentException(
                "CoordinateTransformer3DFloat: direction vector too short!", null);

        float ux = dx / length;
        float uy = dy / length;
        float uz = dz / length;

        // Squares of the unit vector components
        float uxu = ux * ux;
        float uyu = uy * uy;
        float uzu = uz * uz;

        // The angle arrives as a double, and its cosine and sine are narrowed to float only after
        // they are computed.
        float c = (float) Math.cos(angle);
        float _c = 1.0f - c;
        float s = (float) Math.sin(angle);


        CoordinateTransformer3DFloat ctdf =
            new CoordinateTransformer3DFloat();

        // Diagonal terms use uxu+uyu+uzu = 1 for a unit vector, so (uyu+uzu)*c + uxu equals c +
        // uxu*(1-c).
        ctdf.m11 = (uyu+uzu)*c + uxu;
        ctdf.m12 = ux*uy*_c - uz*s;
        ctdf.m13 = ux*uz*_c + uy*s;
        // The translation column moves the axis point back onto itself, so points on the axis stay
        // fixed. Example: rotating about z through (1,0,0) by pi/2 gives m14 = 1 and m24 = -1
        // (approximately, in float), so (1,0,0) stays put and (2,0,0) goes to (1,1,0).
        ctdf.m14 = ((uyu+uzu)*x - (y*uy+z*uz)*ux)*_c + (y*uz - z*uy)*s;

        ctdf.m21 = ux*uy*_c + uz*s;
        ctdf.m22 = (uxu+uzu)*c + uyu;
        ctdf.m23 = uy*uz*_c - ux*s;
        ctdf.m24 = ((uxu+uzu)*y - (x*ux+z*uz)*uy)*_c + (z*ux - x*uz)*s;

        ctdf.m31 = ux*uz*_c - uy*s;
        ctdf.m32 = uy*uz*_c + ux*s;
        ctdf.m33 = uzu + c*(uxu+uyu);
        ctdf.m34 = ((uxu+uyu)*z - uz*(x*ux+y*uy))*_c + (uy*x - ux*y)*s;

        return ctdf;
    }


    /** Construct a new CoordinateTransformer3DFloat which corresponds to the
        rotation around the specified axis by a certain amount.
    @param  angle The angle (in radians) to rotate around the direction vector.
    @param  point The point on the axis to rotate around.
    @param  direction The direction in which to rotate around.
    */
    public static CoordinateTransformer3DFloat makeRotate(Point3DFloat point,
                                                          Point3DFloat direction, double angle)  throws InvalidArgumentException {
        // A null point or direction throws NullPointerException here.
        return makeRotate(point.x, point.y, point.z,
                          direction.x, direction.y, direction.z,
                          angle);
    }



    /** Create a transform for rotating a point around the x-axis by a given
        angle.
    */
    public static CoordinateTransformer3DFloat makeRotateX(float x, float y, float z,
                                                           double angle) throws InvalidArgumentException {
        // Only an exact zero (or -0.0) takes this shortcut, and it ignores the axis point, because
        // a zero rotation moves nothing. An angle of 2*pi still builds a full matrix.
        if (angle == 0.0) return IDENTITY;

        // The axis has unit length, so the length check in makeRotate cannot throw here.
        return makeRotate(x, y, z, 1.0f, 0.0f, 0.0f, angle);
    }


    /** Create a transform for rotating a point around the y-axis by a given
        angle.
    */
    public static CoordinateTransformer3DFloat makeRotateY(float x, float y, float z,
                                                           double angle) throws InvalidArgumentException {
        if (angle == 0.0) return IDENTITY;

        return makeRotate(x, y, z, 0.0f, 1.0f, 0.0f, angle);
    }


    /** Create a transform for rotating a point around the z-axis by a given
        angle.
    */
    public static CoordinateTransformer3DFloat makeRotateZ(float x, float y, float z,
                                                           double angle) throws InvalidArgumentException {
        if (angle == 0.0) return IDENTITY;

        return makeRotate(x, y, z, 0.0f, 0.0f, 1.0f, angle);
    }


    /** Create a rotation transform around the specified point by the
        specified angles around all three axes.  The result is the product
        of the z, y and x rotations, in that order.
    */
    public static CoordinateTransformer3DFloat makeRotateXYZ(float x, float y, float z,
                                                             double phi, double theta, double psi)
        throws InvalidArgumentException {
        // Because a.multiply(b) applies b first, a point is rotated by phi about x first, then by
        // theta about y, then by psi about z.
        CoordinateTransformer3DFloat ret;
        // Rotations by zero are skipped.
        if (psi != 0.0)
            ret = makeRotateZ(x, y, z, psi);
        else
            ret = IDENTITY;

        if (theta != 0.0)
            ret = ret.multiply(makeRotateY(x, y, z, theta));

        if (phi != 0.0)
            ret = ret.multiply(makeRotateX(x, y, z, phi));

        return ret;
    }


    /** Create a transform for translating points by the specified
        delta values.
    */
    public static CoordinateTransformer3DFloat makeTranslate(float dx, float dy,
                                                             float dz) {
        // The identity diagonal is kept, so only the translation column changes.
        CoordinateTransformer3DFloat ctdf =
            new CoordinateTransformer3DFloat();
        ctdf.m14 = dx;
        ctdf.m24 = dy;
        ctdf.m34 = dz;

        return ctdf;
    }


    /** Create a coordinate transform to scale points by the specified
        amounts in X, Y, and Z.
    */
    public static CoordinateTransformer3DFloat makeScale(float x, float y, float z) {
        // This scales about the origin. A zero factor makes determinant() zero, and inverse() then
        // fills the matrix with infinite or NaN values instead of throwing.
        CoordinateTransformer3DFloat ctdf = new CoordinateTransformer3DFloat();
        ctdf.m11 = x;
        ctdf.m22 = y;
        ctdf.m33 = z;

        return ctdf;
    }



    /** Create a transform which maps the vector
        [0,0,1] (the z-axis, or vertical in Calrira 3D coordinates) to the vector
        corresponding to the supplied line, then rotated around that
        vector by the amount in rotation.

    @param startX the start X coordinate of the vector
    @param startY the start Y coordinate of the vector
    @param startZ the start Z coordinate of the vector
    @param endX the end X coordinate of the vector
    @param endY the end Y coordinate of the vector
    @param endZ the end Z coordinate of the vector
    @param rotation the amount to rotate around the vector axis,
    in radians.
    */
    public static CoordinateTransformer3DFloat makeVerticalToLine(float startX, float startY,
                                                                  float startZ, float endX, float endY, float endZ, double rotation)
        throws InvalidArgumentException {
        // Only the direction of the line is matched. Its length is never used to scale the result.
        float deltaX = endX - startX;
        float deltaY = endY - startY;
        float deltaZ = endZ - startZ;
        double length = Math.sqrt(deltaX * deltaX + deltaY * deltaY +
                                 deltaZ * deltaZ);

        double horizLength = Math.sqrt(deltaX * deltaX + deltaZ * deltaZ);

        // A zero deltaX counts as positive, so the sign terms below are never zero.
        double dx1 = softSignum(deltaX);
        // When deltaX and deltaZ are both zero, this is 0/0 and theta1 is NaN. The y rotation is
        // then skipped below.
        double theta1 = -Math.acos(deltaZ * (-dx1) / horizLength);
        double dx2 = softSignum(deltaY);
        // Example: a line along +y has horizLength 0 and length 1, so theta2 = -acos(0) = -pi/2.
        // The x rotation by -pi/2 then takes [0,0,1] to about [0,1,0].
        double theta2 = Math.acos(horizLength * (-dx1) / length) *
            (-dx2);

        // Applied to a point, the z rotation acts first, then the x rotation, then the y rotation,
        // and the translation to the start point acts last.
        CoordinateTransformer3DFloat ctdf =
            CoordinateTransformer3DFloat.makeTranslate(
                startX, startY, startZ);

        // Angles that could not be computed (NaN) are skipped.
        if (!Double.isNaN(theta1))
            ctdf = ctdf.multiply(
                CoordinateTransformer3DFloat.makeRotateY(0, 0, 0, theta1));

        // A zero-length line (start equal to end) makes theta2 NaN, which leaves only the
        // translation and the optional rotation.
        if (!Double.isNaN(theta2))
            ctdf = ctdf.multiply(
                CoordinateTransformer3DFloat.makeRotateX(0, 0, 0, theta2));

        // makeRotateZ would return the identity anyway for zero; this test only skips the
        // multiplication.
        if (rotation != 0) {
            ctdf = ctdf.multiply(
                CoordinateTransformer3DFloat.makeRotateZ(0, 0, 0, rotation));
        }

        return ctdf;
    }


    /** Create a transform which maps the z-axis ([0,0,1], vertical in
        Calrira 3D coordinates) to the normal of the plane defined by the
        supplied values, translated to the supplied point, then rotated
        around that vector by the amount in rotation.

    @param  x The x-coordinate of the point to translate to.
    @param  y The y-coordinate of the point to translate to.
    @param  z The z-coordinate of the point to translate to.
    @param  normalX The fourth value defining the plane.
    @param  normalY The fifth value defining the plane.
    @param  normalZ The sixth value defining the plane.
    @param  rotation the amount to rotate around the vector axis,
    in radians.
    */
    public static CoordinateTransformer3DFloat makeVerticalToPlane(float x, float y,
                                                                   float z, float normalX, float normalY, float normalZ, double rotation)
        throws InvalidArgumentException {
        Plane3DFloat plane = new Plane3DFloat(x, y, z,
                                              normalX, normalY, normalZ);


        // Find axis vector.  We need to find the cross product of the
        // z-axis, [0,0,1], and the normal.
        Point3DFloat zAxis = new Point3DFloat(0.0f, 0.0f, 1.0f);
        Point3DFloat normalVec = plane.getNormal();

        Point3DFloat cross = Plane3DFloat.crossProduct(zAxis, normalVec);
        // A normal along the z-axis gives no cross product, so any horizontal axis serves: the
        // angle below is then zero (no tilt) or pi (a flip).
        if (Point3DFloat.length(cross.x, cross.y, cross.z) < TOLERANCE)
            cross = new Point3DFloat(1.0f, 0.0f, 0.0f);

        // Find angle between normal and z-axis.
        // cos(theta) = (a . b) / (|a| |b|)

        double theta = Math.acos(Plane3DFloat.dotProduct(zAxis, normalVec));


        // Now construct and return a matrix for this, with an optional
        // rotation around the z-axis.
        CoordinateTransformer3DFloat ctdzr =
            CoordinateTransformer3DFloat.makeRotateZ(0.0f, 0.0f, 0.0f, rotation);

        // Applied to a point, the z rotation acts first, then the tilt to the normal, then the
        // translation to (x, y, z).
        return CoordinateTransformer3DFloat.makeTranslate(x, y, z).multiply(
            CoordinateTransformer3DFloat.makeRotate(0.0f, 0.0f, 0.0f,
                                                    cross.x, cross.y, cross.z, theta)).multiply(
                ctdzr);
    }


    /** A sign function which returns -1 for negative values and 1 otherwise,
        including for zero. */

    private static double softSignum(double x) {
        // -0.0 and NaN are not less than zero, so both also give 1.
        return x < 0 ? -1.0 : 1.0;
    }

    /** Transform a point in space using this matrix.  If result
        is non-null, assume that it is a Point3DFloat that already exists,
        and modify its coordinate values.  This assumes that the m4 row is
        (0 0 0 1), which speeds computations.  Also this does not
        normalize the results.
    */
    public Point3DFloat transform(float x, float y, float z,
                                  Point3DFloat result) {
        // This assumes w = 1 and performs no perspective divide, because the fourth row is [0 0 0
        // 1].
        float xx = m11 * x + m12 * y + m13 * z + m14;
        float yy = m21 * x + m22 * y + m23 * z + m24;
        float zz = m31 * x + m32 * y + m33 * z + m34;

        // The input coordinates were already copied into xx, yy and zz, so result may be the same
        // object as the point being transformed.
        if (result == null) {
            result = new Point3DFloat(xx, yy, zz);
        } else {
            // Set the members directly.
            result.x = xx;
            result.y = yy;
            result.z = zz;
        }

        return result;
    }


    /** Transform a point in space using this matrix.  If result is
        non-null, assume that it is a Point3DFloat that already exists, and
        modify its coordinate values.  If result is null, create a new
        Point3DFloat and return it.
    */
    public Point3DFloat transform (Point3DFloat point, Point3DFloat result) {
        // A null point throws NullPointerException. A null result gets a new Point3DFloat.
        return transform (point.x, point.y, point.z, result);
    }


    /** Multiply the current transform by another one.
     * @param ctdf the transform with which to multiply this one.
     * @return the result.
    */
    public CoordinateTransformer3DFloat multiply(CoordinateTransformer3DFloat ctdf) {
        // Every entry of ret is overwritten. The result is this x ctdf, so ctdf is applied to a
        // point first. Neither operand is modified, so the shared IDENTITY can be used as either
        // one.
        CoordinateTransformer3DFloat ret = new CoordinateTransformer3DFloat();

        ret.m11 = m11 * ctdf.m11 + m12 * ctdf.m21 + m13 * ctdf.m31;
        ret.m12 = m11 * ctdf.m12 + m12 * ctdf.m22 + m13 * ctdf.m32;
        ret.m13 = m11 * ctdf.m13 + m12 * ctdf.m23 + m13 * ctdf.m33;
        // The translation column is this rotation applied to ctdf's translation, plus this
        // translation.
        ret.m14 = m14 + m11 * ctdf.m14 + m12 * ctdf.m24 + m13 * ctdf.m34;

        ret.m21 = m21 * ctdf.m11 + m22 * ctdf.m21 + m23 * ctdf.m31;
        ret.m22 = m21 * ctdf.m12 + m22 * ctdf.m22 + m23 * ctdf.m32;
        ret.m23 = m21 * ctdf.m13 + m22 * ctdf.m23 + m23 * ctdf.m33;
        ret.m24 = m24 + m21 * ctdf.m14 + m22 * ctdf.m24 + m23 * ctdf.m34;

        ret.m31 = m31 * ctdf.m11 + m32 * ctdf.m21 + m33 * ctdf.m31;
        ret.m32 = m31 * ctdf.m12 + m32 * ctdf.m22 + m33 * ctdf.m32;
        ret.m33 = m31 * ctdf.m13 + m32 * ctdf.m23 + m33 * ctdf.m33;
        ret.m34 = m34 + m31 * ctdf.m14 + m32 * ctdf.m24 + m33 * ctdf.m34;

        return ret;
    }


    /** Calculate the determinant of the upper-left 3 x 3 part of this
        matrix. */
    public float determinant() {
        // With a fourth row of [0 0 0 1], this 3 x 3 determinant equals the determinant of the
        // full 4 x 4 matrix.
        return m13 * (m21 * m32 - m22 * m31) +
            m12 * m23 * m31 -
            m11 * m23 * m32 -
            m12 * m21 * m33 +
            m11 * m22 * m33;
    }


    /** Calculate the inverse of this matrix.
    */
    public CoordinateTransformer3DFloat inverse() {
        // A zero det is not checked, so float division gives infinite or NaN entries instead of an
        // exception.
        float det = determinant();

        CoordinateTransformer3DFloat ret = new CoordinateTransformer3DFloat();

        ret.m11 = (-m23 * m32 + m22 * m33) / det;
        ret.m12 = (m13 * m32 - m12 * m33) / det;
        ret.m13 = (-m13 * m22 + m12 * m23) / det;
        // The translation column becomes -R^-1 * t. Example: makeTranslate(1, 2, 3).inverse() has
        // det 1 and m14 = -1, m24 = -2, m34 = -3.
        ret.m14 = (m14 * m23 * m32 - m13 * m24 * m32 - m14 * m22 * m33 +
                   m12 * m24 * m33 + m13 * m22 * m34 - m12 * m23 * m34) / det;

        ret.m21 = (m23 * m31 - m21 * m33) / det;
        ret.m22 = (-m13 * m31 + m11 * m33) / det;
        ret.m23 = (m13 * m21 - m11 * m23) / det;
        ret.m24 = (-m14 * m23 * m31 + m13 * m24 * m31 + m14 * m21 * m33 -
                   m11 * m24 * m33 - m13 * m21 * m34 + m11 * m23 * m34) / det;

        ret.m31 = (-m22 * m31 + m21 * m32) / det;
        ret.m32 = (m12 * m31 - m11 * m32) / det;
        ret.m33 = (-m12 * m21 + m11 * m22) / det;
        ret.m34 = (m14 * m22 * m31 - m12 * m24 * m31 - m14 * m21 * m32 +
                   m11 * m24 * m32 + m12 * m21 * m34 - m11 * m22 * m34) / det;

        return ret;
    }


    /** Convert these numbers to a string */
    @Override
    public String toString() {
        // The implicit fourth row is printed so the output shows the full 4 x 4 matrix.
        return m11 + "\t" + m12 + "\t" + m13 + "\t" + m14 + "\n" +
            m21 + "\t" + m22 + "\t" + m23 + "\t" + m24 + "\n" +
            m31 + "\t" + m32 + "\t" + m33 + "\t" + m34 + "\n" +
            0 + "\t" + 0 + "\t" + 0 + "\t" + 1 + "\n";
    }
}
