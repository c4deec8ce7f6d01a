/*
 * Holds a mutable 3D point or vector as public float x, y, z and provides vector helpers on it:
 * unit normalization, subtraction, length and Euclidean distance in rooted and squared forms. Most
 * instance methods forward to a static twin that takes two points, and the static forms also
 * accept raw floats. Methods that return a point build a new one and leave the receiver unchanged.
 */
package calrira.graphics;

/**
 * This represents an x,y,z point in a 3D space, using floats
 *
 */
public class Point3DFloat {
   public float x,y,z;
   
   public Point3DFloat(float xx, float yy, float zz) {
      x = xx;
      y = yy;
      z = zz;
   }

   /**
    * Each int coordinate is cast to float, so magnitudes above 2^24 round to the nearest
    * representable float.
    */
   public Point3DFloat(Point3DInt pt) {
      this.x = (float) pt.x;
      this.y = (float) pt.y;
      this.z = (float) pt.z;
   }

   /**
    * Divides each component by the vector's length, computed in double. Example: (3, 4, 0) gives
    * length 5, reciprocal 0.2, result (0.6, 0.8, 0). A zero-length vector is returned unchanged
    * rather than producing NaN from a divide by zero.
    */
   public static Point3DFloat makeNormal(float x, float y, float z) {
      Point3DFloat result;

      double m = Math.sqrt(x*x + y*y + z*z);

      if (m == 0.0) {
         result = new Point3DFloat(x, y, z);
      } else {
         // Takes the reciprocal once so that each component needs a multiply instead of a divide.
         m = 1/m;
         result = new Point3DFloat((float) (x*m), (float) (y*m), (float) (z*m));
      }
      
      return result;
   }

   public float length() {
      return (float) Math.sqrt(x*x + y*y + z*z);
   }

   public static float length(float x, float y, float z) {
      return (float) Math.sqrt(x*x + y*y + z*z);
   }

   public Point3DFloat normalize() {
      return makeNormal(x, y, z);
   }

   public Point3DFloat subtract(Point3DFloat pt) {
      return subtract(this, pt);
   }

   public static Point3DFloat subtract(Point3DFloat p1, Point3DFloat p2) {
      return new Point3DFloat(p1.x - p2.x, p1.y - p2.y, p1.z - p2.z);
   }

   /**
    * Gives the same value as distance(p1, p2); it is the length of subtract(p1, p2) without
    * allocating that point.
    */
   public static float subtractLength(Point3DFloat p1, Point3DFloat p2) {
      float x = p1.x - p2.x;
      float y = p1.y - p2.y;
      float z = p1.z - p2.z;

      return (float) Math.sqrt(x*x + y*y + z*z);
   }

   public static float distance(Point3DFloat p1, Point3DFloat p2) {
      float x = p1.x - p2.x;
      float y = p1.y - p2.y;
      float z = p1.z - p2.z;

      return (float) Math.sqrt(x*x + y*y + z*z);
   }

   public float distance(Point3DFloat pt) {
      return distance(this, pt);
   }

   public float distance(float x, float y, float z) {
      // The parameters are reused to hold the component differences from this point.
      x = this.x - x;
      y = this.y - y;
      z = this.z - z;

      return (float) Math.sqrt(x*x + y*y + z*z);
   }

   /**
    * Skips the square root, so it is cheaper when only comparing distances, since squaring keeps
    * the order of non-negative values.
    */
   public static float distanceSquared(Point3DFloat p1, Point3DFloat p2) {
      float x = p1.x - p2.x;
      float y = p1.y - p2.y;
      float z = p1.z - p2.z;

      return (x*x + y*y + z*z);
   }

   public float distanceSquared(Point3DFloat pt) {
      return distanceSquared(this, pt);
   }

   public static float distance(float x1, float y1, float z1, float x2, float y2, float z2) {
      x1 -= x2;
      y1 -= y2;
      z1 -= z2;
      return (float) Math.sqrt(x1*x1 + y1*y1 + z1*z1);
   }

    public String toString() {
       return "(" + x + ", " + y + ", " + z + ")";
    }
}
