package calrira.graphics;

import java.util.Vector;

/**
 * A list of 2D float points read as a polygon, which caches its bounding box, centroid and area
 * until a point is added.
 */
public class Point2DFloatList {
   private boolean boundingBoxNeedsRecalculation = true;
   private int recalculateFrom = 0;

   private CentroidAndArea centroidAndArea = null;
   /**
    * Both flags are set again by each addPoint. Changing the public points vector directly leaves
    * them unset, so the cached values go stale.
    */
   private boolean centroidNeedsRecalculation = true;

   private BoundingBox2DFloat boundingBox = null;
      
   /**
    * Kept in order. Area, centroid and isInside treat the last point as joined back to the first.
    */
   public Vector<Point2DFloat> points;
   
   public Point2DFloatList() {
       points = new Vector<Point2DFloat>();
   }

   public void addPoint(float x, float y) {
      boundingBoxNeedsRecalculation = true;
      centroidNeedsRecalculation = true;
      points.addElement(new Point2DFloat(x,y));
   }

   public void addPoint(Point2DFloat point) {
      boundingBoxNeedsRecalculation = true;
      centroidNeedsRecalculation = true;
      points.addElement(point);
   }

   public int getPointCount() {
      return points.size();
   }

   public Point2DFloat getPoint(int index) {
      return (Point2DFloat) points.elementAt(index);
   }

   public synchronized BoundingBox2DFloat getBoundingBox() {
      if (boundingBoxNeedsRecalculation)
         recalculateBoundingBox();
      
      return boundingBox;
   }

   private synchronized void recalculateBoundingBox() {
      if (boundingBoxNeedsRecalculation) {
         if (boundingBox == null)
            boundingBox = new BoundingBox2DFloat();
   
         int pointCount = points.size();
         for (int i=recalculateFrom; i<pointCount; i++) {
            Point2DFloat p = getPoint(i);
            boundingBox.addPoint(p.x, p.y);
         }
         recalculateFrom = pointCount;
         
         boundingBoxNeedsRecalculation = false;
      }
   }

   public synchronized Point2DFloat getCentroid() {
      return getCentroidAndArea().centroid;
   }

   public synchronized float getArea() {
      return getCentroidAndArea().area;
   }

   public synchronized CentroidAndArea getCentroidAndArea() {
      if (!centroidNeedsRecalculation)
         return centroidAndArea;

      return calculateCentroidAndArea();
   }

   //   calculateCentroidAndArea - return the centroid and area of a polygon
   //
   //   Requires:   (1) the vertices of the polygon be specified in order
   //            (either clockwise or counterclockwise, and either right
   //            handed or left handed coordinate system) starting on
   //            any vertex;
   //            (2) n_coords > 2.
   //   Algorithm:  centroid.x = SUM over vertices ((xi + xi+1)*det(Mi))/(6*A)
   //            centroid.y = SUM over vertices ((yi + yi+1)*det(Mi))/(6*A)
   // where xi,yi is the x,y coordinate of the ith vertex,
   // Mi is the 2x2 matrix with columns xi,yi;xi+1,yi+1,
   // det() is the determinant, and A is the polygon's area.
   // The area of the polygon is given by:
   // area = SUM over i (det(Mi))/2

   private synchronized CentroidAndArea calculateCentroidAndArea() {
      // This is checked again because the caller's check and this call are separate. The returned
      // object is the same one each time and is changed in place, so a result held earlier changes
      // when the values are recalculated.
      if (!centroidNeedsRecalculation)
         return centroidAndArea;

      if (centroidAndArea == null)
       centroidAndArea = new CentroidAndArea();

      int n_coords = points.size();

      // An empty list gives a null centroid. Callers use that null to detect the empty case.
      if (n_coords == 0) {
         centroidAndArea.centroid = null;
         centroidAndArea.area = 0;
         return centroidAndArea;
      }
      
      // A single point is its own centroid with zero area. The flag stays set, so this branch runs
      // again on every request.
      if (n_coords == 1) {
         centroidAndArea.centroid = (Point2DFloat) points.elementAt(0);
         centroidAndArea.area = 0;
         return centroidAndArea;
      }
      
      float sum = 0, x_sum = 0, y_sum = 0;

      Point2DFloat pi = (Point2DFloat) points.elementAt(0);
      Point2DFloat pi_plus_one;

      // Worked example for the square (0,0),(1,0),(1,1),(0,1): the m_i values are 0,1,1,0, so sum
      // is 2 and the area is 1. x_sum and y_sum are both 3, so the centroid is 3/(6*1) = 0.5 on
      // each axis.
      for (int i=0; i <= n_coords-1; i++) {
         pi = (Point2DFloat) points.elementAt(i);
         float pi_x = pi.x;
         float pi_y = pi.y;

         int next = ((i + 1) % n_coords);             /* Last is first again */

         pi_plus_one = (Point2DFloat) points.elementAt(next);
         float pi_plus_one_x = pi_plus_one.x;
         float pi_plus_one_y = pi_plus_one.y;

         /* track area inside polygon (signed!) */
         float m_i = pi_x*pi_plus_one_y - pi_plus_one_x*pi_y;
         sum        += m_i;

         /* track position of centroid */
         x_sum      += (pi_x + pi_plus_one_x)*m_i;
         y_sum      += (pi_plus_one_y + pi_y)*m_i;
      }

      // Halving gives the signed area: positive for one winding direction, negative for the other.
      // Dividing by the signed value makes the centroid the same for either winding.
      sum = sum/2;

      // With two points, the two m_i terms cancel and sum is 0. The same happens with collinear
      // points. Float division then gives infinite or NaN coordinates.
      centroidAndArea.centroid = new Point2DFloat(x_sum/(6*sum), y_sum/(6*sum));
      centroidAndArea.area = Math.abs(sum);

      centroidNeedsRecalculation = false;
      return centroidAndArea;
   }

    /**
     * Tests whether the point (x, y) lies inside the polygon by casting a
     * horizontal ray and counting how many edges it crosses (even-odd rule).
     * Lists with fewer than 3 points never contain a point.
     */
   public boolean isInside(float x, float y) {
      boolean contains    = false;
      Point2DFloat p1     = null;
      Point2DFloat p2     = null;
      float xIntercept    = 0;
      int pointCount      = getPointCount();

      // Fewer than three points cannot enclose an area.
      if (pointCount < 3)
         return false;

      p1 = getPoint(0);
      // Running i up to pointCount and taking i % pointCount adds the closing edge from the last
      // point back to the first.
      for (int i=1; i <= pointCount; i++){
         p2 = getPoint(i % pointCount);

         // See if segment (line between p1 and p2) has chance of intersecting
         // horizontal line of y through point
         if (y > Math.min(p1.y, p2.y)) {
            if (y <= Math.max(p1.y, p2.y)) {
               // See if x is on or to left
               if (x <= Math.max(p1.x, p2.x)) {
                  // See if edge is horizontal
                  if (p1.y != p2.y) {
                     // Save the x where the line intersects the horizontal line
                     xIntercept = ((y-p1.y)*(p2.x-p1.x)/(p2.y-p1.y))+p1.x;

                     // See if the edge is vertical
                     // or x is left of intercept
                     if(p1.x == p2.x || x <= xIntercept){
                        // Toggle each time we find line crosses horizontal line
                        contains = !contains;
                     }
                  } //end if p1.y != p2.y
               } //end if x on or to left
            } //end if y <= max y
         } //end if y > min y
         p1 = p2;
       } //end for

       return contains;
   }  //end isInside

   /**
    * This list is left as it is. The scaled points go into a new list.
    */
   public Point2DFloatList scaleAround(float x, float y, float scale) {
      int n = getPointCount();
      Point2DFloatList newPoints = new Point2DFloatList();

      for (int i=0; i<n; i++) {
         Point2DFloat p = getPoint(i);
         newPoints.addPoint(p.scaleAround(x, y, scale));
      }

      return newPoints;
   }

   /**
    * This list is left as it is. The rotated points go into a new list.
    */
   public Point2DFloatList rotateAround(float x, float y, double angle) {
      int n = getPointCount();
      Point2DFloatList newPoints = new Point2DFloatList();
  
      for (int i=0; i<n; i++) {
          Point2DFloat p = getPoint(i);
          newPoints.addPoint(p.rotateAround(x, y, angle));
      }

      return newPoints;
   }

   /**
   * Make a regular polygon with the given number of sides and radius,
   * starting at rotation angle, with center = (0,0).
   */
   public static Point2DFloatList makeRegularPolygon(int sides, float radius,
                                                double rotation) {
      // For sides = 4, radius = 1 and rotation = 0, the points are near (1,0), (0,1), (-1,0),
      // (0,-1). If sides is zero or negative, the loop never runs and the list is empty.
      double delta = Math.PI*2.0 / sides;

      Point2DFloatList points = new Point2DFloatList();

      for (int i=1; i<=sides; i++) {
         points.addPoint((float) (radius * Math.cos(rotation)),
                         (float) (radius * Math.sin(rotation)));

         rotation += delta;
      }

      return points;
   }

   public class CentroidAndArea {
      public Point2DFloat centroid;
      public float area;
   }
}
