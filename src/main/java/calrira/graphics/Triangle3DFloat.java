package calrira.graphics;

/**
 * A triangle in 3D space, as written by WavefrontObj and STLFormatter.
 */
public class Triangle3DFloat {

    /** The three corners, in winding order. */
    public Point3DFloat[] vertex;

    public Triangle3DFloat(Point3DFloat p1, Point3DFloat p2, Point3DFloat p3) {
        vertex = new Point3DFloat[] { p1, p2, p3 };
    }
}
