package calrira.graphics;

import calrira.errors.ConformanceException;
import calrira.expr.BasicListExpression;
import calrira.expr.BasicUnitExpression;
import calrira.expr.ContextFrame;
import calrira.expr.Environment;
import calrira.expr.EvaluationConformanceException;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.GraphicsExpression;
import calrira.expr.InvalidArgumentException;
import calrira.expr.InvalidChildException;
import calrira.expr.VoidExpression;
import calrira.function.BasicFunctionSource;
import calrira.function.BuiltinFunctionSource;
import calrira.function.FourArgMethod;
import calrira.function.FunctionSource;
import calrira.function.SixArgMethod;
import calrira.function.ThreeArgMethod;
import calrira.function.TwoArgMethod;
import calrira.function.ZeroArgMethod;
import calrira.numeric.NumericException;
import calrira.numeric.OverlapException;
import calrira.object.EmptyObjectContextFrame;
import calrira.object.CalriraObject;
import calrira.symbolic.MatchingContext;
import calrira.units.Unit;
import calrira.units.UnitMath;

import java.util.Vector;

/**
 * A Drawable general path built up from a sequence of PathSegments.
 */

public class GeneralPathExpression implements Drawable, GraphicsExpression,
                                          CalriraObject, DeferredDrawable,
                                          ClippableGraphicsExpression
{
   /**
    * The same string is returned by getExpressionType and matched by isA. structureEquals relies
    * on it to reject expressions of other types.
    */
   public static final String TYPE = "GeneralPath";

   /**
    * This is the FunctionSource which processes all method calls for instances
    * of GeneralPathExpression.
    */
   private static final GeneralPathFunctionSource methods = new GeneralPathFunctionSource();


   /**
    * True if this is filled, false if it is drawn.
    */
   private boolean filled;

   private EmptyObjectContextFrame contextFrame;

   private Vector<PathSegment> segments;

   /**
    * The stroke width.  This is only used if the path is not filled.
    */
   private Unit strokeWidth;

   /**
    * The bounding box of the shape itself (without stroke width)
    */
   private BoundingBox shapeBox;

   /**
    * The bounding box with a stroke with the specified stroke width
    */
   private BoundingBox boxWithStroke;

   /**
    * Is true if we need to calculate a new bounding box.
    */
   private boolean boundingBoxNeedsRecalculation;

   /**
    * If we are incrementally calculating the bounding box, this is the index
    * of the first segment not yet included in the bounding box.
    */
   private int recalculateFrom;

   /**
    * The main constructor.  After calling this, call the path methods
    * (moveTo, lineTo, etc.) to add segments to the shape.
    *
    * @param filled True if the resulting shape should be filled, false
    *        if it should be drawn.
    */
   public GeneralPathExpression(boolean filled)
   {
      this.filled = filled;
      contextFrame = null;
      segments = new Vector<PathSegment>();
      strokeWidth = null;
      shapeBox = null;
      boxWithStroke = null;
      // A new path has no segments, so there is nothing to recalculate until the first addSegment.
      boundingBoxNeedsRecalculation = false;
      recalculateFrom = 0;
   }

   /**
    * Appends a segment to the end of the path and invalidates the cached bounding box. Every
    * path-building method below goes through here.
    */
   public void addSegment(PathSegment segment) throws ConformanceException,
                                                      NumericException,
                                                      OverlapException
   {
      // Marking the box stale here is what keeps getBoundingBox current. Segments are only ever
      // appended, never removed or replaced, so recalculateBoundingBox can resume from
      // recalculateFrom instead of rescanning every segment.
      boundingBoxNeedsRecalculation = true;
      segments.addElement(segment);
   }

   public int getSegmentCount()
   {
      return segments.size();
   }

   public PathSegment getSegment(int index)
   {
      return segments.elementAt(index);
   }

   /**
    * Walks backward from the newest segment and returns the first non-null end point, skipping
    * segments whose getLastPoint returns null. Returns null when no segment has a point, including
    * for an empty path.
    */
   public CalriraPoint getLastPoint()
   {
      int len = getSegmentCount();
      for (int i=len-1; i >=0; i--)
      {
         PathSegment seg = segments.elementAt(i);
         CalriraPoint p = seg.getLastPoint();
         if (p != null)
            return p;
      }

      return null;
   }

   public void close() throws ConformanceException, NumericException,
                              OverlapException
   {
         // Closing adds a segment like any other, so it also invalidates the bounding box.
         addSegment(PathSegmentFactory.createClose());
   }

   public void lineTo(Unit x, Unit y) throws ConformanceException,
                                             NumericException,
                                             OverlapException
   {
         addSegment(PathSegmentFactory.createLine(new CalriraPoint(x,y)));
   }

   public void moveTo(Unit x, Unit y) throws ConformanceException,
                                             NumericException,
                                             OverlapException
   {
         addSegment(PathSegmentFactory.createMoveTo(new CalriraPoint(x,y)));
   }


   public void quadratic(Unit x1, Unit y1, Unit x2, Unit y2)
      throws ConformanceException, NumericException, OverlapException
   {
         addSegment(PathSegmentFactory.createQuadratic(new CalriraPoint(x1, y1),
                                                       new CalriraPoint(x2, y2)));
   }

   public void addEllipseSides(Unit x, Unit y, Unit a, Unit b)
      throws ConformanceException, NumericException, OverlapException
   {
      addSegment(PathSegmentFactory.createEllipseSides(x,y,a,b));
   }

   public void addEllipseSize(Unit x, Unit y, Unit width, Unit height)
      throws ConformanceException, NumericException, OverlapException
   {
      addSegment(PathSegmentFactory.createEllipseSize(x,y,width,height));
   }

   public void addEllipseCenter(Unit x, Unit y, Unit a, Unit b)
      throws ConformanceException, NumericException, OverlapException
   {
      addSegment(PathSegmentFactory.createEllipseCenter(x,y,a,b));
   }


   public void addCubicSegment(Unit x1, Unit y1, Unit x2, Unit y2,
                               Unit x3, Unit y3)
      throws ConformanceException, NumericException, OverlapException
   {
      addSegment(PathSegmentFactory.createCubic(new CalriraPoint(x1, y1),
                                                new CalriraPoint(x2, y2),
                                                new CalriraPoint(x3, y3)));
   }

   public void addCircularArc(Unit radius, Unit startAngle, Unit swingAngle,
                              Environment env)
         throws ConformanceException, NumericException, OverlapException,
                EvaluationException
   {
      // The arc is placed relative to the current last point of the path. On a path with no points
      // yet, null is passed through to the factory.
      addSegment(PathSegmentFactory.createCircularArcCenterAngle(
                                     getLastPoint(),radius, startAngle,
                                     swingAngle, env));
   }



   /**
    * Returns the number of children this Expression has.  For a
    * GeneralPathExpression, this will be the number of segments.
    */
   public int getChildCount()
   {
      return getSegmentCount();
   }

   /**
    * Returns a particular child node of this Expression.
    *
    * @param index The zero-based index of the expression to return.
    * @return The specified expression
    * @throws InvalidChildException if there is no child at the specified
    *         index.
    */
   public Expression getChild(int index) throws InvalidChildException
   {
      // Requests at or beyond the segment count are rejected before any list is built.
      if (index >= getSegmentCount())
         throw new InvalidChildException("Invalid child " + index + " requested for GeneralPathExpression.", this);

      int numSeg = getSegmentCount();
      BasicListExpression ret = new BasicListExpression(numSeg);


      PathSegment seg = getSegment(index);
      int len = seg.getPointCount();
      for (int pointIndex = 0; pointIndex < len; pointIndex++)
      {
         CalriraPoint p = seg.getPoint(pointIndex);
         // Each point adds two entries, X then Y. A point at (3 m, 4 m) therefore contributes
         // two list elements in that order.
         ret.appendChild(BasicUnitExpression.construct(p.getX()));
         ret.appendChild(BasicUnitExpression.construct(p.getY()));
      }

      return ret;
   }


   public void setStrokeWidth(Unit u)
   {
      // The stroke width changes the stroked bounding box, so the cached box is invalidated.
      strokeWidth = u;
      filled = filled;
      boundingBoxNeedsRecalculation = true;
   }

   /**
    * Returns the two-dimensional bounding box which is the smallest vertical
    * and horizontal box which will fully contain this object.  The size
    * of the line (stroke) used to draw the shape will be included for an
    * unfilled shape, but only the maximum and minimum extents of the
    * path will be used for a filled shape.
    *
    * @return The BoundingBox.
    */
   public BoundingBox getBoundingBox()
   {
      if (boundingBoxNeedsRecalculation)
         recalculateBoundingBox();

      // The stroked box takes precedence when one has been computed. Otherwise the bare shape box
      // is returned, which is null if no calculation has produced one.
      return boxWithStroke != null ? boxWithStroke : shapeBox;
   }

   /**
    * Returns the Drawable which actually draws this GraphicsExpression.
    *
    * @return the Drawable which draws this GraphicsExpression
    */
   public Drawable getDrawable()
   {
      return this;
   }

   /**
    * Returns true if this shape should be filled, false if it should be drawn.
    *
    * @return true if the shape should be filled, false if it should be drawn.
    */
   public boolean isFilled()
   {
      return filled;
   }

   /**
    * Returns true if this Expression is a constant.  An expression is constant
    * if it does not depend on any free variables.  Note that this may have
    * to do substantial amounts of calculation to determine whether an
    * expression is constant.
    *
    * @return Always false, since a path can be modified after creation.
    */
   public boolean isConstant()
   {
      return false;
   }

   /**
    * Returns the current value of this Expression in a given a Environment.
    * For constant expressions, no Environment is needed to return a value, of
    * course, but for expressions that depend on an Environment, it *must* be
    * provided in order to return a useful value.  Calls to a source function in
    * an expression can, for example, change the results of the expression
    * given the same variables.
    *
    * @param env The Environment used to evaluate this Expression.  Note that
    *        this expression *must not* mutate the environment or the behavior
    *        of the entire system will be undefined.
    * @return The Expression denoting the value of this Expression.  For a
    *         constant, this will simply be the Expression itself.
    */
   public Expression evaluate(Environment env)
   {
      // Regardless of the environment, this is always the same.
      return this;
   }

   /**
    * Returns true if two Expressions are structurally equivalent.
    * In other words, if their component nodes are the same
    * types, and have the same values.
    *
    * <p>Note that the environment may be null!  There are some
    * types of matching where an environment is not available (e.g. matching
    * expression trees for machine code generation.</p>
    *
    * @param other The other expression to compare to this one.  This cannot
    * be null.
    * @param matchCxt The MatchingContext already containing bindings.
    * This is where assignments of variables will be placed if a Symbol is
    * expected to match <code>other</code>.
    * @param env The environment under which this has been evaluated
    * (and in the case of a FunctionCallOp, find the
    * function definition).  May be null if no environment is available.
    * @param acceptBase Accept the base expression types for Unit and
    * Variable symbols.  This is useful for determining if two expressions
    * have the same base expression type.
    */
   public boolean structureEquals(Expression other, MatchingContext matchCxt,
                                  Environment env, boolean acceptBase)
   {
      if (other == this)
         return true;

      if (other.getExpressionType() != getExpressionType())
         return false;

      // Compare the coordinate lists of each child.
      try
      {
         int len = getSegmentCount();
         if (other.getChildCount() != len)
            return false;
         for (int i=0; i<len; i++)
         {
            // Child lists are compared pairwise up to this path's segment count. If other has
            // fewer children, getChild throws and the match fails through the catch below.
            if (! getChild(i).structureEquals(other.getChild(i), matchCxt,
                                              env, acceptBase))
               return false;
         }
      }
      catch (InvalidChildException ice)
      {
         return false;
      }

      return true;
   }

   /**
    * Returns the context frame holding methods available for objects of this
    * type.
    *
    * @param env The Environment in which this object exists.  May be null.
    */
   public ContextFrame getContextFrame(Environment env)
   {
      // Created lazily, once per instance, on the first request, and reused after that.
      if (contextFrame == null)
         contextFrame = new EmptyObjectContextFrame(this);

      return contextFrame;
   }

   /**
    * Returns the FunctionSource containing methods available for objects of
    * this type.
    *
    * @param env The Environment in which this object exists.  May be null.
    */
   public FunctionSource getFunctionSource(Environment env)
   {
      // A single static FunctionSource is shared by every GeneralPathExpression. The instance is
      // supplied per call as selfObj.
      return methods;
   }

   /**
    * Returns true if this CalriraObject is an instance of the given type.
    *
    * @return true if this object matches the named type.
    */
   public boolean isA(String typeStr)
   {
      // An exact, case-sensitive match on TYPE. typeStr must not be null, since equals is called
      // on it.
      return typeStr.equals(TYPE);
   }

   /**
    * Draws the contents of this object to the given GraphicsView by asking
    * the view to draw this general path.
    *
    * @param view the view to draw on.
    *
    * @see calrira.graphics.GraphicsView
    */
   public void draw(GraphicsView view)
   {
      // The view does the actual rendering. The filled flag decides whether the path is filled or
      // stroked.
      view.drawGeneralPath(this, filled);
   }

   /**
    * Returns a new GeneralPathExpression which is a scaled and translated
    * version of this one.
    *
    * @param xFactor The unit amount by which all X coordinates are to be
    * scaled.
    * @param yFactor The unit amount by which all Y coordinates are to be
    * scaled.
    * @param xOffset The unit amount by which the X coordinate is to be
    * translated (done after scaling)
    * @param yOffset The unit amount by which the Y coordinate is to be
    * translated (done after scaling)
    * @return A new, constructed graphics expression which is scaled and
    * translated appropriately from this one.
    * @throws NumericException if the resulting points cannot be represented
    * with the current number size.
    * @throws ConformanceException if the given units cannot be converted
    * to something which has a conversion to the current units.
    * @throws OverlapException if the resulting shape is invalid.
    */
   public GeneralPathExpression scaleAndTranslate(Unit xFactor, Unit yFactor,
                                                  Unit xOffset,
                                                  Unit yOffset)
         throws NumericException, ConformanceException, OverlapException
   {
      // The copy keeps the filled flag and starts with no segments. Its bounding box is computed
      // lazily like any other path's.
      GeneralPathExpression newPath = new GeneralPathExpression(filled);

      int numSegs = getSegmentCount();
      for (int i=0; i<numSegs; i++)
      {
         PathSegment seg = this.getSegment(i);

         int pointCount = seg.getPointCount();
         CalriraPoint[] newPoints = null;

         // Segments with no points, such as a close, are rebuilt from a null array instead of an
         // empty one.
         if (pointCount == 0)
            newPoints = null;
         else
            newPoints = new CalriraPoint[pointCount];

         for (int j=0; j<pointCount; j++)
            newPoints[j] = seg.getPoint(j).scaleAndTranslate(xFactor, yFactor,
                                                             xOffset, yOffset);

         // The segment type and extra data are carried over unchanged; only the points are
         // transformed.
         newPath.addSegment(PathSegmentFactory.create(seg.getSegmentType(),
                                                      newPoints,
                                                      seg.getExtraData()));
      }

      return newPath;
   }

   /**
    * Recalculates the bounding box from the segments.  Called from
    * getBoundingBox() if segments have been added since the last time we
    * calculated the bounding box.
    */
   private synchronized void recalculateBoundingBox()
   {
      // The flag is checked again under the lock because getBoundingBox tests it before acquiring
      // the lock, and another thread may have finished the work in between.
      if (! boundingBoxNeedsRecalculation)
         return;

      int len = segments.size();
      // An empty path returns with the flag still set and both boxes unchanged, so getBoundingBox
      // keeps returning whatever was there before (null for a fresh path).
      if (len==0)
         return;

      try
      {

         BoundingBox otherBox = null;
         Unit minX;
         Unit maxX;
         Unit minY;
         Unit maxY;

         // If we're calculating this from scratch...
         if (recalculateFrom==0)
         {
            // Initialize the first box
            PathSegment firstSeg = segments.elementAt(0);

            if (firstSeg.calculatesBoundingBox())
            {
               BoundingBox box = firstSeg.getBoundingBox();

               minX = box.getLeft();
               maxX = box.getRight();
               minY = box.getTop();
               maxY = box.getBottom();

               // The first segment's own box already seeds the extents, so the loop below starts
               // after it.
               recalculateFrom++;
            }
            else
            {
               // A segment without its own box seeds the extents from its first point, so the
               // comparisons below have a starting value. The loop then starts at 0 and revisits
               // this segment, which cannot change the result.
               CalriraPoint p0 = firstSeg.getPoint(0);
               maxX = minX = p0.getX();
               maxY = minY = p0.getY();
            }
         }
         else
         {
            // We're incrementally calculating.  Just initialize from our
            // current bounding box.
            minX = shapeBox.getLeft();
            maxX = shapeBox.getRight();
            minY = shapeBox.getTop();
            maxY = shapeBox.getBottom();
         }

         // Only segments added since the last calculation are visited. For example, after 5
         // segments were measured and 2 more were appended, recalculateFrom is 5 and the loop
         // visits indices 5 and 6.
         for (int i=recalculateFrom; i<len; i++)
         {
            PathSegment seg = segments.elementAt(i);

            if (seg.calculatesBoundingBox())
            {
               BoundingBox box = seg.getBoundingBox();

               if (otherBox == null)
                  otherBox = box;
               else
                  otherBox = BoundingBox.union(otherBox, box);
            }
            else
            {
               int segPointCount = seg.getPointCount();

               for (int j=0; j<segPointCount; j++)
               {
                  CalriraPoint p = seg.getPoint(j);

                  Unit pX = p.getX();
                  Unit pY = p.getY();

                  // The else-if is enough because minX never exceeds maxX after seeding, so a
                  // point left of minX cannot also lie right of maxX. The same holds for Y.
                  if (UnitMath.compare(pX, minX) < 0)
                     minX = pX;
                  else if (UnitMath.compare(pX, maxX) > 0)
                     maxX = pX;

                  if (UnitMath.compare(pY, minY) < 0)
                     minY = pY;
                  else if (UnitMath.compare(pY, maxY) > 0)
                     maxY = pY;
               }
            }
         }

         // Now we have a bounding box we've calculated for the segments, and
         // bounding boxes for each of the calculated subsegments in the
         // otherBox variable

         recalculateFrom = len;

         // Arguments are passed as (minX, minY, maxX, maxY), and getTop/getBottom are read back as
         // minY/maxY, so "top" here is the smaller Y value.
         shapeBox = new BoundingBox(minX, minY, maxX, maxY);

         // if we were given additional bounding boxes from one of the segments
         // calculating their own bounding box, then calculate the new union

         if (otherBox != null)
         {
            // Boxes from segments that measure themselves are kept apart in otherBox during the
            // loop and folded in only once here. In the incremental case, shapeBox already
            // contains earlier unions, so nothing is lost.
            shapeBox = BoundingBox.union(shapeBox, otherBox);

            // The extents are re-read after the union so the stroked box below covers the
            // self-measuring segments too.
            minX = shapeBox.getLeft();
            maxX = shapeBox.getRight();
            minY = shapeBox.getTop();
            maxY = shapeBox.getBottom();
         }


         // If it's unfilled, we also need to create a bounding box with
         // the stroke width included.
         if ( ! filled && strokeWidth != null)
         {
            // The stroked box is only rebuilt for unfilled paths that have a stroke width. Filled
            // paths report the bare shape box.
            boxWithStroke = new BoundingBox(minX, minY, maxX, maxY,
                                            strokeWidth, filled);
         }

      }
      catch (ConformanceException ce)
      {
         // Errors are reported to standard error and not rethrown, so getBoundingBox never fails
         // because of a bad segment.
         System.err.println("CalriraPointList: Error in calculating bounding box:\n " + ce);
      }
      catch (NumericException ne)
      {
         System.err.println("CalriraPointList: Error in calculating bounding box:\n " + ne);
      }
      catch (OverlapException oe)
      {
         System.err.println("CalriraPointList: Error in calculating bounding box:\n " + oe);
      }


      // This is cleared even after an error, so getBoundingBox does not retry on every call. The
      // next addSegment or setStrokeWidth sets it again.
      boundingBoxNeedsRecalculation = false;
   }


   /**
    * Returns a descriptive label for this type of expression
    *
    * @return the enumerated type of this expression.
    */
   public String getExpressionType()
   {
      return TYPE;
   }




   /**
    * This is the private class holding all of the methods for
    * GeneralPathExpression.
    */
   private static class GeneralPathFunctionSource extends BasicFunctionSource
   {
      /**
       * Each path method is registered under its name as seen from a program, and all of them
       * forward to the matching public method on selfObj.
       */
      GeneralPathFunctionSource()
      {
         super("GeneralPathExpression");

         addFunctionDefinition("lineTo", new TwoArgMethod<GeneralPathExpression>(false)
            {
               protected Expression doMethod(Environment env,
                                             GeneralPathExpression selfObj,
                                             Expression x,
                                             Expression y)
                     throws EvaluationException
               {
                  try
                  {
                     // Arguments are converted with getUnitValue before the segment is built, so a
                     // non-unit argument fails before the path is changed.
                     selfObj.lineTo(BuiltinFunctionSource.getUnitValue(x),
                                    BuiltinFunctionSource.getUnitValue(y));
                  }
                  catch (ConformanceException ce)
                  {
                     // Conformance errors are wrapped with the environment so the caller sees an
                     // evaluation error. Numeric and overlap errors become
                     // InvalidArgumentException carrying the original message.
                     throw new EvaluationConformanceException(
                       "GeneralPath.addPoint: Conformance Exception", ce, this, env);
                  }
                  catch (NumericException ne)
                  {
                     throw new InvalidArgumentException(ne.toString(), this);
                  }
                  catch (OverlapException oe)
                  {
                     throw new InvalidArgumentException(oe.toString(), this);
                  }

                  // All path methods modify selfObj in place and return VOID rather than the path.
                  return VoidExpression.VOID;
               }
            });


         addFunctionDefinition("addPoint", new TwoArgMethod<GeneralPathExpression>(false)
            {
               protected Expression doMethod(Environment env,
                                             GeneralPathExpression selfObj,
                                             Expression x,
                                             Expression y)
                     throws EvaluationException
               {
                  try
                  {
                     // The first point of an empty path becomes a moveTo, and every later point
                     // becomes a lineTo. Calling addPoint repeatedly therefore builds a polyline
                     // without a separate moveTo.
                     if (selfObj.getLastPoint() != null)
                     {
                        selfObj.lineTo(BuiltinFunctionSource.getUnitValue(x),
                                       BuiltinFunctionSource.getUnitValue(y));
                     }
                     else
                     {
                        selfObj.moveTo(BuiltinFunctionSource.getUnitValue(x),
                                       BuiltinFunctionSource.getUnitValue(y));
                     }
                  }
                  catch (ConformanceException ce)
                  {
                     throw new EvaluationConformanceException(
                       "GeneralPath.addPoint: Conformance Exception", ce, this, env);
                  }
                  catch (NumericException ne)
                  {
                     throw new InvalidArgumentException(ne.toString(), this);
                  }
                  catch (OverlapException oe)
                  {
                     throw new InvalidArgumentException(oe.toString(), this);
                  }

                  return VoidExpression.VOID;
               }
            });


         addFunctionDefinition("moveTo", new TwoArgMethod<GeneralPathExpression>(false)
            {
               protected Expression doMethod(Environment env,
                                             GeneralPathExpression selfObj,
                                             Expression x,
                                             Expression y)
                     throws EvaluationException
               {
                  try
                  {
                     selfObj.moveTo(BuiltinFunctionSource.getUnitValue(x),
                                    BuiltinFunctionSource.getUnitValue(y));
                  }
                  catch (ConformanceException ce)
                  {
                     throw new EvaluationConformanceException(
                       "GeneralPath.moveTo: Conformance Exception", ce, this, env);
                  }
                  catch (NumericException ne)
                  {
                     throw new InvalidArgumentException(ne.toString(), this);
                  }
                  catch (OverlapException oe)
                  {
                     throw new InvalidArgumentException(oe.toString(), this);
                  }

                  return VoidExpression.VOID;
               }
            });


         addFunctionDefinition("quadratic", new FourArgMethod<GeneralPathExpression>(false)
            {
               protected Expression doMethod(Environment env,
                                             GeneralPathExpression selfObj,
                                             Expression x1, Expression y1,
                                             Expression x2, Expression y2)
                     throws EvaluationException
               {
                  try
                  {
                     selfObj.quadratic(BuiltinFunctionSource.getUnitValue(x1),
                                BuiltinFunctionSource.getUnitValue(y1),
                                BuiltinFunctionSource.getUnitValue(x2),
                                BuiltinFunctionSource.getUnitValue(y2));
                  }
                  catch (ConformanceException ce)
                  {
                     throw new EvaluationConformanceException(
                       "GeneralPath.quadratic: Conformance Exception", ce, this, env);
                  }
                  catch (NumericException ne)
                  {
                     throw new InvalidArgumentException(ne.toString(), this);
                  }
                  catch (OverlapException oe)
                  {
                     throw new InvalidArgumentException(oe.toString(), this);
                  }

                  return VoidExpression.VOID;
               }
            });



         addFunctionDefinition("cubicCurve", new SixArgMethod<GeneralPathExpression>(false)
            {
               protected Expression doMethod(Environment env,
                                             GeneralPathExpression selfObj,
                                             Expression x1, Expression y1,
                                             Expression x2, Expression y2,
                                             Expression x3, Expression y3)
                     throws EvaluationException
               {
                  try
                  {
                     // The three points are passed in order to the cubic segment, with the last
                     // pair as the end point.
                     selfObj.addCubicSegment(BuiltinFunctionSource.getUnitValue(x1),
                                             BuiltinFunctionSource.getUnitValue(y1),
                                             BuiltinFunctionSource.getUnitValue(x2),
                                             BuiltinFunctionSource.getUnitValue(y2),
                                             BuiltinFunctionSource.getUnitValue(x3),
                                             BuiltinFunctionSource.getUnitValue(y3));
                  }
                  catch (ConformanceException ce)
                  {
                     throw new EvaluationConformanceException(
                       "GeneralPath.cubic: Conformance Exception", ce, this, env);
                  }
                  catch (NumericException ne)
                  {
                     throw new InvalidArgumentException(ne.toString(), this);
                  }
                  catch (OverlapException oe)
                  {
                     throw new InvalidArgumentException(oe.toString(), this);
                  }

                  return VoidExpression.VOID;
               }
            });


         addFunctionDefinition("close", new ZeroArgMethod<GeneralPathExpression>(false)
            {
               protected Expression doMethod(Environment env,
                                             GeneralPathExpression selfObj)
                     throws EvaluationException
               {
                  try
                  {
                     selfObj.close();
                  }
                  catch (ConformanceException ce)
                  {
                     throw new EvaluationConformanceException(
                       "GeneralPath.close: Conformance Exception", ce, this, env);
                  }
                  catch (NumericException ne)
                  {
                     throw new InvalidArgumentException(ne.toString(), this);
                  }
                  catch (OverlapException oe)
                  {
                     throw new InvalidArgumentException(oe.toString(), this);
                  }

                  return VoidExpression.VOID;
               }
            });


         addFunctionDefinition("ellipseSides", new FourArgMethod<GeneralPathExpression>(false)
            {
               protected Expression doMethod(Environment env,
                                             GeneralPathExpression selfObj,
                                             Expression x, Expression y,
                                             Expression a, Expression b)
                     throws EvaluationException
               {
                  try
                  {
                     selfObj.addEllipseSides(BuiltinFunctionSource.getUnitValue(x),
                                             BuiltinFunctionSource.getUnitValue(y),
                                             BuiltinFunctionSource.getUnitValue(a),
                                             BuiltinFunctionSource.getUnitValue(b));
                  }
                  catch (ConformanceException ce)
                  {
                     throw new EvaluationConformanceException(
                       "GeneralPath.ellipseSides: Conformance Exception", ce, this, env);
                  }
                  catch (NumericException ne)
                  {
                     throw new InvalidArgumentException(ne.toString(), this);
                  }
                  catch (OverlapException oe)
                  {
                     throw new InvalidArgumentException(oe.toString(), this);
                  }

                  return VoidExpression.VOID;
               }
            });


         addFunctionDefinition("ellipseSize", new FourArgMethod<GeneralPathExpression>(false)
            {
               protected Expression doMethod(Environment env,
                                             GeneralPathExpression selfObj,
                                             Expression x, Expression y,
                                             Expression width, Expression height)
                     throws EvaluationException
               {
                  try
                  {
                     selfObj.addEllipseSize(BuiltinFunctionSource.getUnitValue(x),
                                            BuiltinFunctionSource.getUnitValue(y),
                                            BuiltinFunctionSource.getUnitValue(width),
                                            BuiltinFunctionSource.getUnitValue(height));
                  }
                  catch (ConformanceException ce)
                  {
                     throw new EvaluationConformanceException(
                       "GeneralPath.ellipseSize: Conformance Exception", ce, this, env);
                  }
                  catch (NumericException ne)
                  {
                     throw new InvalidArgumentException(ne.toString(), this);
                  }
                  catch (OverlapException oe)
                  {
                     throw new InvalidArgumentException(oe.toString(), this);
                  }

                  return VoidExpression.VOID;
               }
            });


         addFunctionDefinition("ellipseCenter", new FourArgMethod<GeneralPathExpression>(false)
            {
               protected Expression doMethod(Environment env,
                                             GeneralPathExpression selfObj,
                                             Expression x, Expression y,
                                             Expression a, Expression b)
                     throws EvaluationException
               {
                  try
                  {
                     selfObj.addEllipseCenter(BuiltinFunctionSource.getUnitValue(x),
                                              BuiltinFunctionSource.getUnitValue(y),
                                              BuiltinFunctionSource.getUnitValue(a),
                                              BuiltinFunctionSource.getUnitValue(b));
                  }
                  catch (ConformanceException ce)
                  {
                     throw new EvaluationConformanceException(
                       "GeneralPath.ellipseCenter: Conformance Exception", ce, this, env);
                  }
                  catch (NumericException ne)
                  {
                     throw new InvalidArgumentException(ne.toString(), this);
                  }
                  catch (OverlapException oe)
                  {
                     throw new InvalidArgumentException(oe.toString(), this);
                  }

                  return VoidExpression.VOID;
               }
            });

         addFunctionDefinition("circularArc", new ThreeArgMethod<GeneralPathExpression>(false)
            {
               protected Expression doMethod(Environment env,
                                             GeneralPathExpression selfObj,
                                             Expression radius, Expression startAngle,
                                             Expression swingAngle)
                     throws EvaluationException
               {
                  try
                  {
                     // The environment is handed on because building the arc segment needs it,
                     // unlike the other path methods.
                     selfObj.addCircularArc(BuiltinFunctionSource.getUnitValue(radius),
                                            BuiltinFunctionSource.getUnitValue(startAngle),
                                            BuiltinFunctionSource.getUnitValue(swingAngle),
                                            env);
                  }
                  catch (ConformanceException ce)
                  {
                     throw new EvaluationConformanceException(
                       "GeneralPath.circularArc: Conformance Exception", ce, this, env);
                  }
                  catch (NumericException ne)
                  {
                     throw new InvalidArgumentException(ne.toString(), this);
                  }
                  catch (OverlapException oe)
                  {
                     throw new InvalidArgumentException(oe.toString(), this);
                  }

                  return VoidExpression.VOID;
               }
            });
      }
   }
}
