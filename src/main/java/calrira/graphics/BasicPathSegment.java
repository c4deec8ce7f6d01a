/*
 * Holds a path segment as a type name plus an ordered point array and answers point queries from
 * that array. It does no bounding-box work of its own.
 */
package calrira.graphics;

import calrira.errors.ConformanceException;
import calrira.numeric.NumericException;
import calrira.numeric.OverlapException;

public class BasicPathSegment implements PathSegment {
   private String segmentType;
   private CalriraPoint[] points;

   public BasicPathSegment(String segmentType, CalriraPoint[] points) {
      this.segmentType = segmentType;
      // Keeps the caller's array, not a copy, so later changes to it show through; a null array
      // counts as zero points.
      this.points = points;
   }

   @Override
   public String getSegmentType() {
      return segmentType;
   }

   @Override
   public int getPointCount() {
      return (points == null) ? 0 : points.length;
   }

   @Override
   public CalriraPoint getPoint(int index) {
      // index must lie from 0 to getPointCount() - 1; outside that range the array access throws.
      return points[index];
   }

   @Override
   public CalriraPoint getLastPoint() {

      CalriraPoint lastPoint = null;

      // Ellipse and close segments never report a last point, and neither does a segment with no
      // points.
      if (!segmentType.equals("ellipse") &&
          !segmentType.equals("close")) {
         int count = getPointCount();

         if (count != 0) {
            lastPoint = getPoint(count - 1);
         }
      }

      return lastPoint;
   }


   @Override
   public Object getExtraData() {
      return null;
   }

   @Override
   public boolean calculatesBoundingBox() {
      return false;
   }

   @Override
   public BoundingBox getBoundingBox() throws ConformanceException, NumericException, OverlapException {
      return null;
   }
}
