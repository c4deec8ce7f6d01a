package calrira.graphics;

import calrira.errors.ConformanceException;
import calrira.expr.BasicListExpression;
import calrira.expr.EnumeratingExpression;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.CalriraEnumeration;
import calrira.expr.InvalidArgumentException;
import calrira.expr.ListExpression;
import calrira.numeric.CalriraInt;
import calrira.numeric.CalriraReal;
import calrira.numeric.Numeric;
import calrira.numeric.NumericException;
import calrira.numeric.NumericMath;
import calrira.numeric.OverlapException;
import calrira.units.BasicUnit;
import calrira.units.DimensionList;
import calrira.units.DimensionListMath;
import calrira.units.DimensionlessUnit;
import calrira.units.Unit;
import calrira.units.UnitMath;

import java.util.Vector;

/**
 * This class contains a vector of CalriraPoints and a stroke width.
 * It is intended to represent either open or closed polylines or polygonal
 * shapes.  However, no invariants are enforced here.  Open polylines have no
 * meaning for the getCentroidAndArea() method.
 */
public class CalriraPointList {

    private Vector<CalriraPoint> points;
    private Unit strokeWidth;
    private boolean filled;
    private BoundingBox shapeBox;
    private BoundingBox boxWithStroke;
    private boolean boundingBoxNeedsRecalculation;
    private int recalculateFrom;

    // A cache of the area and centroid of this list.
    private CentroidAndArea centroidAndArea = null;
    private boolean centroidNeedsRecalculation = true;


    /**
     * Initialize an empty shape.
     */
    public CalriraPointList() {
        points = new Vector<CalriraPoint>();
        strokeWidth    = null;
        filled         = false;
        shapeBox       = null;
        boxWithStroke  = null;
        // There are no points yet, so a null box is already correct. addPoint sets the flag once a
        // point arrives.
        boundingBoxNeedsRecalculation = false;   // Initial box is null
        recalculateFrom = 0;
    }

    /*
     * Create a CalriraPointList from an expression of points
     *
     * @param enumExpression An enumerating expression of two-dimensional points.
     */
    public CalriraPointList(EnumeratingExpression enumExpression, Environment env)
      throws InvalidArgumentException, EvaluationException {
        CalriraEnumeration enumerator = enumExpression.getEnumeration(env);
        points = new Vector<CalriraPoint>();
        try {
            Expression next;
            while ((next = enumerator.getNext(env)) != null ) {
                if (!( next instanceof ListExpression ))
                    throw new InvalidArgumentException(
                       "CalriraPointList constructor requires a list of two-dimensional points.  Argument was " + next, next);

                // Each element must be a list that CalriraPoint can read as a two-dimensional point.
                points.addElement(new CalriraPoint( (ListExpression) next));
            }
        } finally {
            // The enumerator is disposed even when a non-list element aborts construction.
            enumerator.dispose();
        }

        strokeWidth    = null;
        filled         = false;
        shapeBox       = null;
        boxWithStroke  = null;
        boundingBoxNeedsRecalculation = true;   // Just unset
        recalculateFrom = 0;
    }


    /**
     * This is useful, e.g. to create a copy when a CalriraPointList is duped.
     */
    public CalriraPointList(CalriraPointList old, boolean inFilled)
    {
        points = (Vector<CalriraPoint>) old.points.clone();  // Shallow copy of points is OK because elements are immutable
        // The stroke width is not carried over to the copy. The centroid cache starts unset and is
        // computed on first use.
        strokeWidth    = null;
        filled         = inFilled;
        shapeBox       = null;
        boxWithStroke  = null;
        boundingBoxNeedsRecalculation = true;   // Just unset
        recalculateFrom = 0;
    }

    /**
     * Adds a point, given its X and Y coords as Units.
     */
    public synchronized void addPoint(Unit X, Unit Y)
    throws ConformanceException, NumericException, OverlapException {
        // Points are appended after the existing ones, so the incremental bounding box
        // recalculation still holds.
        boundingBoxNeedsRecalculation = true;
        centroidNeedsRecalculation = true;  // Recalculate area later
        points.addElement(new CalriraPoint(X, Y));
    }

    /**
     * Adds a CalriraPoint to the list.
     */
    public synchronized void addPoint(CalriraPoint point)
      throws ConformanceException, NumericException, OverlapException {
        boundingBoxNeedsRecalculation = true;
        centroidNeedsRecalculation = true;  // Recalculate area later
        points.addElement(point);
    }

    /**
     * Gets the number of points in the list
     */
    public int getPointCount() {
        return points.size();
    }

    /**
     * Gets the indicated point
     */
    public CalriraPoint getPoint(int pointNum) {
        return points.elementAt(pointNum);
    }

    /**
     * Sets the stroke width for the list.  The filled flag is also set.
     */
    public void setStrokeWidth(Unit width, boolean filled) {
        strokeWidth    = width;
        this.filled    = filled;
        boundingBoxNeedsRecalculation = true;    // Recalculate bounding box with stroke later
    }

    /**
     * Returns the bounding box of the entire object
     */
    public synchronized BoundingBox getBoundingBox() {
        if (boundingBoxNeedsRecalculation)
            recalculateBoundingBox();   // calculate the bounding box

        // Returns null while the list is empty.
        return (boxWithStroke != null) ? boxWithStroke : shapeBox;
    }


    /*
     * private method to calculate an incremental bounding box for this element
     */
    private synchronized void recalculateBoundingBox() {
        // See if someone else already recalculated the bounding box while
        // we were waiting to acquire the lock
        if (!boundingBoxNeedsRecalculation)
            return;

        int numPoints = points.size();
        // With no points, shapeBox and boxWithStroke stay null and the flag stays set, so
        // getBoundingBox returns null.
        if (numPoints == 0)
            return;

        Unit left, right, top, bottom;
        try {
            // recalculateFrom counts the points already folded into shapeBox. Points are only ever
            // appended, so a later call can start from shapeBox and scan just the new points.
            // Starting at 1 skips point 0, which seeds all four bounds.
            if (recalculateFrom == 0) {                  // Start from scratch
                CalriraPoint currPoint = points.elementAt(0);
                left   = currPoint.getX();
                right  = left;
                top    = currPoint.getY();
                bottom = top;
                recalculateFrom = 1;
            } else {                                     // Incremental calculate
                left   = shapeBox.getLeft();
                right  = shapeBox.getRight();
                top    = shapeBox.getTop();
                bottom = shapeBox.getBottom();
            }
            for (int i = recalculateFrom; i < numPoints; ++i) {
                CalriraPoint currPoint = points.elementAt(i);
                Unit x = currPoint.getX();
                Unit y = currPoint.getY();

                // The else is sound because left never exceeds right, so one coordinate cannot set
                // both bounds. The same holds for top and bottom.
                if ((UnitMath.compare(x, left)) < 0) { // found new left
                    left = x;
                } else if (UnitMath.compare(x, right) > 0) { // Found new right
                    right = x;
                }

                if ((UnitMath.compare(y,  top)) < 0) { // found new top
                    top = y;
                } else if (UnitMath.compare(y, bottom) > 0) { // Found new bottom
                    bottom = y;
                }
            }

            recalculateFrom = numPoints;

            shapeBox = new BoundingBox(left, top,
                                           right, bottom);
            // A stroked outline widens the box. Filled shapes and shapes with no stroke width use
            // shapeBox alone.
            boxWithStroke = null;
            if (!filled && strokeWidth != null) {
                boxWithStroke = new BoundingBox(left, top,
                                                      right, bottom,
                                                      strokeWidth, filled);
            }

        } catch (ConformanceException ce) {
            System.err.println("CalriraPointList: Error in calculating bounding box:\n " + ce);
        } catch (NumericException ne) {
            System.err.println("CalriraPointList: Error in calculating bounding box:\n " + ne);
        } catch (OverlapException oe) {
            System.err.println("CalriraPointList: Error in calculating bounding box:\n " + oe);
        }
        // The flag is cleared even when an exception was caught. A failed calculation is not
        // retried until another point is added or the stroke width is set.
        boundingBoxNeedsRecalculation = false;
    }



    /**
     * Scale this list by the indicated X and Y scale factors about the X and Y axes,
     * then translate the list by the indicated values.  Thus, the origin for scaling
     * is (0,0).
     * Returns the resulting new object.
     */
    public CalriraPointList scaleAndTranslate(Unit sx, Unit sy, Unit tx, Unit ty)
      throws NumericException, ConformanceException, OverlapException {
        // The result has no stroke width and is not filled, whatever this list's settings are.
        CalriraPointList newshape = new CalriraPointList();

        int count = getPointCount();
        for (int i = 0; i < count; ++i) {
            newshape.addPoint( getPoint(i).scaleAndTranslate(sx, sy, tx, ty) );
        }

        return newshape;
    }

    /**
     * gets the centroid of the list.  This assume that the list is a
     * simple polygon and that it is closed.
     */
    public synchronized CalriraPoint getCentroid() throws NumericException {
        return getCentroidAndArea().centroid;
    }

    /**
     * gets the area of the list.  This assumes that the list is a simple polygon
     * and that it is closed.
     */
    public synchronized Unit getArea() throws NumericException {
        return getCentroidAndArea().area;
    }

    /**
     * gets the centroid and area of the list.  This assume that the list is a
     * simple polygon.
     */
    public synchronized CentroidAndArea getCentroidAndArea() throws NumericException {
        // The answer is cached until a point is added. setStrokeWidth does not invalidate it,
        // because stroke does not affect area or centroid.
        if (centroidNeedsRecalculation)
            return calculateCentroidAndArea();
        else
            return centroidAndArea;
    }


    /*
     * private method to calculate the area and centroid.
     *
     * TODO:  This assumed that the list is closed, but doesn't enforce that.  If
     * it is an open contour, the results will be a bit screwy.
     */
    private synchronized CentroidAndArea calculateCentroidAndArea()
        throws NumericException {

        // See if someone else already recalculated it while
        // we were waiting to acquire the lock
        if (!centroidNeedsRecalculation) {
            return centroidAndArea;
        }

        // One CentroidAndArea instance is reused. A caller holding an earlier result sees its
        // fields change when a later call recalculates.
        if (centroidAndArea == null)
            centroidAndArea = new CentroidAndArea();

        int numPoints = points.size();
        // For zero or one point, centroidNeedsRecalculation stays true, so each call recomputes
        // these trivial results.
        if (numPoints == 0) {
            // An empty shape has no area or centroid
            centroidAndArea.centroid = null;
            centroidAndArea.area = DimensionlessUnit.ZERO;
        }
        else if (numPoints == 1) {  // Single point is degenerate but is its own centroid
            centroidAndArea.centroid = points.elementAt(0);
            centroidAndArea.area = DimensionlessUnit.ZERO;
        }
        else {  // General case, including lines with only two points (they have area 0)
            // Only the magnitudes are summed, and the dimensions come from point 0. All points are
            // taken to share point 0's X and Y dimensions.
            CalriraPoint firstPoint = points.elementAt(0);
            DimensionList XDimensions = firstPoint.getX().getDimensionList();
            DimensionList YDimensions = firstPoint.getY().getDimensionList();

            DimensionList areaDimensions = DimensionListMath.multiply(XDimensions, YDimensions);

            Numeric sumX = CalriraInt.ZERO;
            Numeric sumY = CalriraInt.ZERO;
            // This is the shoelace formula. For the unit square (0,0),(1,0),(1,1),(0,1), the
            // determinants are 0, 1, 1 and 0. That gives area2 = 2 and area = 1. sumX = 1*(1+1) +
            // 1*(1+0) = 3, so centroidX = 3/(6*1) = 0.5, and centroidY works out the same way.
            Numeric area2 = CalriraInt.ZERO;  // Twice the signed area.

            Numeric x1 = null;
            Numeric y1 = null;
            for (int i = 0; i <= numPoints-1; ++i) {
                // After one round, the old x1 and y1 become the new x0 and y0.
                Numeric x0 = x1;   // OK since these are magnitudes, not Units
                Numeric y0 = y1;

                CalriraPoint vertex = points.elementAt(i);
                x1 = vertex.getX().getScale();
                y1 = vertex.getY().getScale();
                if (i == 0)  // vertex 0 has no predecessor yet
                    continue;

                Numeric currDet = NumericMath.subtract(NumericMath.multiply(x0,y1), // (x0)*(y1) - (y0)*(x1)
                                            NumericMath.multiply(y0,x1));
                sumX  = NumericMath.add(sumX,  NumericMath.multiply(currDet, NumericMath.add(x0,x1)));
                sumY  = NumericMath.add(sumY,  NumericMath.multiply(currDet, NumericMath.add(y0,y1)));
                area2 = NumericMath.add(area2, currDet);
            }
            // Close the contour: the edge from the last vertex back to vertex 0.
            Numeric x0 = x1;
            Numeric y0 = y1;
            CalriraPoint vertex = points.elementAt(0);
            x1 = vertex.getX().getScale();
            y1 = vertex.getY().getScale();

            Numeric currDet = NumericMath.subtract(NumericMath.multiply(x0,y1), // (x0)*(y1) - (y0)*(x1)
                                     NumericMath.multiply(y0,x1));

            sumX  = NumericMath.add(sumX,  NumericMath.multiply(currDet, NumericMath.add(x0,x1)));
            sumY  = NumericMath.add(sumY,  NumericMath.multiply(currDet, NumericMath.add(y0,y1)));
            area2 = NumericMath.add(area2, currDet);

            // The area is signed: counterclockwise order gives a positive value and clockwise a
            // negative one. The centroid is unaffected because sumX and sumY flip sign with it.
            // Two points, or points all on one line, make area2 zero. The centroid is then the
            // middle of that line, the center of the bounding box.
            Numeric area = NumericMath.divide(area2, CalriraInt.TWO);
            if (area2.isReal() && ((CalriraReal) area2).realSignum() == 0) {
                BoundingBox box = getBoundingBox();
                centroidAndArea.centroid = new CalriraPoint(box.getCenterX(), box.getCenterY());
            } else {
                Numeric centroidX = NumericMath.divide(sumX, NumericMath.multiply(area, CalriraInt.SIX));
                Numeric centroidY = NumericMath.divide(sumY, NumericMath.multiply(area, CalriraInt.SIX));

                centroidAndArea.centroid = new CalriraPoint( BasicUnit.construct(centroidX, XDimensions),
                                                           BasicUnit.construct(centroidY, YDimensions));
            }
            // The stored area is the absolute value, so it never depends on winding direction.
            centroidAndArea.area = BasicUnit.construct(NumericMath.abs(area), areaDimensions);

            // Record that we now have a fresh cache.
            centroidNeedsRecalculation = false;
        }

        return centroidAndArea;
    }


    /**
     * Returns true if and only if the point (x,y) is INSIDE the shape
     */
    public boolean isInside(Unit x, Unit y)
    throws ConformanceException, NumericException, OverlapException {

        int numPoints = getPointCount();
        // Fewer than three points enclose nothing. This also keeps getBoundingBox from being asked
        // about an empty list, where it returns null.
        if (numPoints < 3)
            return false;

        // First see if the point is in the bounding box
        if (!getBoundingBox().isInside(x, y)) {
            return false;
        }

        boolean inside = false;
        CalriraPoint p0 = getPoint(0);
        // pointNum runs up to numPoints so that the modulo wraps p1 back to point 0, closing the
        // final edge.
        for (int pointNum=1; pointNum<=numPoints; ++pointNum) {
              CalriraPoint p1 = getPoint(pointNum % numPoints);

              // This is even-odd ray casting toward increasing x. An edge counts only if it spans
              // y and is not entirely left of the point.
              if (       UnitMath.compare(y,UnitMath.min(p0.getY(),p1.getY()))>0 &&
                   UnitMath.compare(y,UnitMath.max(p0.getY(),p1.getY()))<=0 &&
                   UnitMath.compare(x,UnitMath.max(p0.getX(),p1.getX()))<=0) {
                    // Horizontal edges are skipped. They have no single crossing, and xinters
                    // would divide by zero.
                    if (UnitMath.compare(p0.getY(), p1.getY()) != 0) { // avoid divide by zero
                        Unit xinters =
                            UnitMath.add(UnitMath.divide(UnitMath.multiply(UnitMath.subtract(y, p0.getY()),
                                                                 UnitMath.subtract(p1.getX(), p0.getX())),
                                               UnitMath.subtract(p1.getY(), p0.getY())),
                                    p0.getX());

                        // A vertical edge toggles directly, because the check above already placed
                        // the point at or left of it.
                        if (UnitMath.compare(p0.getX(), p1.getX()) == 0 || UnitMath.compare(x, xinters) <= 0)
                            inside = !inside;
                    }
              }

              p0 = p1;
        }

        return inside;
        }

    public BasicListExpression toExpression() {
        int numPoints = points.size();
        BasicListExpression listExpr = new BasicListExpression(numPoints);
        for (int i=0;i<numPoints;i++) {
            CalriraPoint currPoint = points.elementAt(i);
            listExpr.appendChild(currPoint.toExpression());
        }
        return listExpr;
    }

    /**
     * Class to encapsulate the centroid and area of an object.
     */
    public class CentroidAndArea {
        /** The centroid of the object */
        public CalriraPoint centroid;

        /** The area of the object */
        public Unit area;
    }


}
