package calrira.graphics;

/**
 * This represents an x,y,z point in a 3D space, using ints
 *
 */
public class Point3DInt {
   public int x,y,z;

   public Point3DInt(int xx, int yy, int zz) {
      x = xx;
      y = yy;
      z = zz;
   }
}
