/*
 * Collects integer 3D points in a growable list and keeps a lazily built float bounding box over
 * them. Each addPoint marks the box stale, and getBoundingBox then folds only the points added
 * since the last build into the same box object. The box therefore only ever grows.
 */
package calrira.graphics;

import java.util.Vector;

/**
 * This represents a list of x,y,z points in a 3D space, using ints
 *
 */
public class Point3DIntList {
   /**
    * Set by every addPoint and cleared after a rebuild; recalculateFrom is the index of the first
    * point not yet folded into the box.
    */
   private boolean boundingBoxNeedsRecalculation = true;
   private int recalculateFrom = 0;

   /**
    * Created on first use and then reused, so callers of getBoundingBox hold the same object and
    * see it extended by later calls.
    */
   private BoundingBox3DFloat boundingBox = null;

   public Vector<Point3DInt> points;

   public Point3DIntList() {
      points = new Vector<Point3DInt>();
   }
   
   public void addPoint(int x, int y, int z) {
      boundingBoxNeedsRecalculation = true;
      points.addElement(new Point3DInt(x,y,z));
   }

   public void addPoint(Point3DInt point) {
      boundingBoxNeedsRecalculation = true;
      points.addElement(point);
   }

   public int getPointCount() {
      return points.size();
   }

   public Point3DInt getPoint(int index) {
      return points.elementAt(index);
   }

   /**
    * On an empty list this still returns a newly created box with no points added, not null.
    */
   public synchronized BoundingBox3DFloat getBoundingBox() {
      if (boundingBoxNeedsRecalculation)
         recalculateBoundingBox();
      
      return boundingBox;
   }

   /**
    * Incremental update: with 3 points already folded in (recalculateFrom = 3) and 2 more added,
    * the next call visits only indices 3 and 4 and then sets recalculateFrom to 5.
    */
   private synchronized void recalculateBoundingBox() {
      if (boundingBoxNeedsRecalculation) {
         if (boundingBox == null)
            boundingBox = new BoundingBox3DFloat();
   
         int pointCount = points.size();
         for (int i=recalculateFrom; i<pointCount; i++) {
            Point3DInt p = getPoint(i);
            boundingBox.addPoint(p.x, p.y, p.z);
         }
         recalculateFrom = pointCount;
         
         boundingBoxNeedsRecalculation = false;
      }
   }

}
