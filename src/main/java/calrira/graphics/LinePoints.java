package calrira.graphics;

/** This is a static class which contains methods to generate lists of
    points along a line. */
public class LinePoints {

 /*
     * Return a list of points in a line.
     *
     * @param p1 the starting point
     * @param p2 the ending point
*/
    public static Point3DIntList line3DInt( Point3DInt p1,  Point3DInt p2)
    {
        // Delegates to the coordinate form, so the result is the same as passing the six
        // components directly.
        return line3DInt(p1.x, p1.y, p1.z,
                         p2.x, p2.y, p2.z);
    }
    /*
     * Return a list of 3D points in a line.
     *
     * @param x1,y1,z1 the coordinates of the start of the line
     * @param x2,y2,z2 the coordinates of the end of the line
     */
    public static Point3DIntList line3DInt( int x1, int y1, int z1,
                                            int x2, int y2, int z2)
    {

        // The start point is always added first, so the list is never empty; when both ends are
        // equal it holds just that one point.
        Point3DIntList returnList = new Point3DIntList();
        returnList.addPoint(x1, y1, z1);
        int x = x1;
        int y = y1;
        int z = z1;

        int dx = Math.abs(x2 - x1);
        int dy = Math.abs(y2 - y1);
        int dz = Math.abs(z2 - z1);
        int xs, ys, zs;        //Direction of line
        // When the ends share a coordinate the direction is -1, but that axis never steps because
        // its error term never reaches zero.
        if (x2 > x1) {
            xs = 1;
        } else {
            xs = -1;
        }
        if (y2 > y1) {
            ys = 1;
        } else {
            ys = -1;
        }
        if (z2 > z1) {
            zs = 1;
        } else {
            zs = -1;
        }

        int p1, p2;                //Errors
        // Drive X axis
        if (dx >= dy && dx >= dz) {
            // Example for (0,0,0) to (4,2,1): p1 starts at 0 and p2 at -2, giving (1,1,0),
            // (2,1,1), (3,2,1), (4,2,1).
            p1 = 2 * dy - dx;
            p2 = 2 * dz - dx;
            while (x != x2) {
                x += xs;
                if (p1 >= 0) {
                    y += ys;
                    p1 -= 2 * dx;
                }
                if (p2 >= 0) {
                    z += zs;
                    p2 -= 2 * dx;
                }
                p1 += 2 * dy;
                p2 += 2 * dz;

                returnList.addPoint( x, y, z);
            }
        // Drive Y axis
        } else if (dy >= dx && dy >= dz) {
            p1 = 2 * dx - dy;
            p2 = 2 * dz - dy;
            while (y != y2) {
                y += ys;
                if (p1 >= 0) {
                    x += xs;
                    p1 -= 2 * dy;
                }
                if (p2 >= 0) {
                    z += zs;
                    p2 -= 2 * dy;
                }
                p1 += 2 * dx;
                p2 += 2 * dz;

                returnList.addPoint( x, y, z);
            }
        // Finally, drive Z axis
        } else {
            // In this branch p1 tracks Y and p2 tracks X, the reverse of the order used in the
            // other two branches.
            p1 = 2 * dy - dz;
            p2 = 2 * dx - dz;
            while (z != z2) {
                z += zs;
                if (p1 >= 0) {
                    y += ys;
                    p1 -= 2 * dz;
                }
                if (p2 >= 0) {
                    x += xs;
                    p2 -= 2 * dz;
                }
                p1 += 2 * dy;
                p2 += 2 * dx;

                returnList.addPoint( x, y, z);
            }
        }

        return returnList;
    }
}
