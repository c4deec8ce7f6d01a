/*
 * Wraps a mutable CalriraPointList as a polygon or polyline expression that the evaluator, the
 * renderer and expression-level methods all work on. The filled flag decides whether the shape
 * answers to "polygon" or "polyline", and closed and filled are both passed to the view when
 * drawing. Evaluation returns this same object and points can still be appended later, so every
 * holder of the expression sees new points. One static function source supplies the methods
 * callable on these objects, turning numeric and conformance errors from the point list into
 * evaluation exceptions.
 */
package calrira.graphics;

import calrira.errors.ConformanceException;
import calrira.expr.BasicListExpression;
import calrira.expr.BasicUnitExpression;
import calrira.expr.ContextFrame;
import calrira.expr.EnumeratingExpression;
import calrira.expr.Environment;
import calrira.expr.EvaluationConformanceException;
import calrira.expr.EvaluationException;
import calrira.expr.EvaluationNumericException;
import calrira.expr.Expression;
import calrira.expr.CalriraBoolean;
import calrira.expr.GraphicsExpression;
import calrira.expr.InvalidArgumentException;
import calrira.expr.InvalidChildException;
import calrira.expr.ListExpression;
import calrira.expr.UnitExpression;
import calrira.expr.VoidExpression;
import calrira.function.BasicFunctionSource;
import calrira.function.BuiltinFunctionSource;
import calrira.function.FunctionSource;
import calrira.function.TwoArgMethod;
import calrira.function.ZeroArgMethod;
import calrira.java.JavaObjectFactory;
import calrira.numeric.NumericException;
import calrira.numeric.OverlapException;
import calrira.object.EmptyObjectContextFrame;
import calrira.object.CalriraObject;
import calrira.symbolic.MatchingContext;
import calrira.units.Unit;
import calrira.units.UnitMath;

/**
 * A polygon or polyline built from a CalriraPointList. Points can be added after creation, so the
 * shape is mutable.
 */
public class PolyShapeExpression implements Drawable, GraphicsExpression,
      CalriraObject, DeferredDrawable, ClippableGraphicsExpression {

   /**
    * Returned by getExpressionType; structureEquals only compares children of expressions that
    * report the same type string.
    */
   public static final String TYPE = "Poly";

   /**
    * Shared by every instance; getFunctionSource returns it whatever the environment.
    */
   private static final PolyShapeFunctionSource methods =
      new PolyShapeFunctionSource();

   /**
    * The points that make up this shape
    */
   private CalriraPointList points;
   /**
    * Passed to drawPoly to say whether the last point joins back to the first; it plays no part in
    * isA or structureEquals.
    */
   private boolean closed;
   /**
    * Chooses the isA name and is also passed to drawPoly and to the point list in setStrokeWidth
    * and the copying constructor.
    */
   private boolean filled;

   /**
    * Built lazily by getContextFrame and then kept for this shape.
    */
   private EmptyObjectContextFrame contextFrame;

   public PolyShapeExpression(boolean closed, boolean filled) {
      this.closed = closed;
      this.filled = filled;
      points = new CalriraPointList();
      contextFrame = null;
   }

   /**
    * Stores the given list itself, so points added through this shape also appear in that list.
    */
   public PolyShapeExpression(CalriraPointList points, boolean closed,
                              boolean filled) {
      this.closed = closed;
      this.filled = filled;
      this.points = points;
      contextFrame = null;
   }

   /**
    * The point list is built by evaluating the given expression in env; its exceptions propagate
    * to the caller.
    */
   public PolyShapeExpression(EnumeratingExpression points,
                              Environment env, boolean closed, boolean filled)
         throws InvalidArgumentException, EvaluationException {
      this.closed = closed;
      this.filled = filled;
      this.points = new CalriraPointList (points, env);
      contextFrame = null;
   }

   public PolyShapeExpression(ListExpression points,
                              Environment env, boolean closed, boolean filled)
         throws InvalidArgumentException, EvaluationException {
      this.closed = closed;
      this.filled = filled;
      this.points = new CalriraPointList (points, env);
      contextFrame = null;
   }

   /**
    * Builds a new CalriraPointList object from the other shape's points and the new filled flag,
    * so the two shapes do not share one list object.
    */
   public PolyShapeExpression(PolyShapeExpression other, Environment env,
                              boolean closed, boolean filled) {
      this.closed = closed;
      this.filled = filled;
      this.points = new CalriraPointList (other.points, filled);
      contextFrame = null;
   }

   public void addPoint(Unit x, Unit y)
         throws calrira.errors.ConformanceException, NumericException, OverlapException {
      points.addPoint(x, y);
   }

   /**
    * Each point counts as one child, so the child count equals the point count.
    */
   public int getChildCount() {
      return points.getPointCount();
   }

   public CalriraPointList getPointList() {
      return points;
   }

   /**
    * Scales x by width and y by height, then negates y. Example: width 100, height 50 and point
    * (0.5, 0.2) give (50, -10). The local list shadows the field, so this.points is the source.
    */
   public Point2DFloatList toPoint2DFloatList(Unit width, Unit height)
         throws NumericException {
      int size = getChildCount();

      Point2DFloatList points = new Point2DFloatList();

      for (int i=0; i<size; i++) {
         CalriraPoint pt = this.points.getPoint(i);
         points.addPoint(UnitMath.getFloatValue(UnitMath.multiply(width, pt.getX())),
                         UnitMath.getFloatValue(UnitMath.negate(UnitMath.multiply(height, pt.getY()))));
      }

      return points;
   }
   
   /**
    * Each call builds a fresh two-element list [x, y], so changing the returned list does not
    * change the shape.
    */
   public Expression getChild(int i) throws InvalidChildException {
       if (i >= points.getPointCount())
          throw new InvalidChildException("Invalid child " + i + " "
                         + "requested for PolyShapeExpression.", this);

       BasicListExpression subList = new BasicListExpression(2);
       CalriraPoint pt = points.getPoint(i);
       subList.appendChild(BasicUnitExpression.construct(pt.getX()));
       subList.appendChild(BasicUnitExpression.construct(pt.getY()));

       return subList;
   }

   /**
    * The filled flag goes to the point list along with the width.
    */
   public void setStrokeWidth(Unit w) {
       points.setStrokeWidth(w, filled);
   }

   public BoundingBox getBoundingBox() {
      return points.getBoundingBox();
   }

   public Drawable getDrawable() {
      return this;
   }

   public boolean isFilled() {
       return filled;
   }

   /**
    * Always false because points can still be added after creation.
    */
   public boolean isConstant() {
      return false;
   }

   /**
    * Returns this object itself, not a copy, so later addPoint calls affect every holder of the
    * result.
    */
   public Expression evaluate(Environment env) {
      return this;
   }

   /**
    * Wraps the list returned by points.scaleAndTranslate in a new shape that keeps the same closed
    * and filled flags.
    */
   public PolyShapeExpression scaleAndTranslate(Unit xScale, Unit yScale,
                                                Unit xTranslation, Unit yTranslation)
         throws NumericException, calrira.errors.ConformanceException, OverlapException {
      return new PolyShapeExpression(points.scaleAndTranslate(xScale, yScale,
                                                         xTranslation, yTranslation),
                                      closed, filled);
   }

   /**
    * Two shapes match when they report the same type and their [x, y] children match pairwise in
    * order; closed and filled are not compared, so a filled and an unfilled shape with the same
    * points are equal.
    */
   public boolean structureEquals(Expression other, MatchingContext mc,
         Environment env, boolean partial) {
      if (other == this)
          return true;

      if (other.getExpressionType() == getExpressionType()) {
         // If the objects are the same class, then do the deep compare on
         // the components.
         try {
            int count = points.getPointCount();
            if (other.getChildCount() != count)
               return false;
            // The count was checked first, so both getChild calls stay in range for the whole
            // loop.
            for (int i=0; i<count; i++) {
               if (! getChild(i).structureEquals(other.getChild(i), mc, env,
                                                 partial))
                  return false;
            }
            return true;

         } catch (InvalidChildException ice) {
            // Can't happen
            return false;
         }
      }

      return false;
   }

   public ContextFrame getContextFrame(Environment env) {

      if (contextFrame == null) {
         contextFrame = new EmptyObjectContextFrame(this);
      }

      return contextFrame;
   }

   public FunctionSource getFunctionSource(Environment env) {
      return methods;
   }

   /**
    * Only the filled flag is consulted: a filled shape answers to "polygon" and an unfilled one to
    * "polyline"; any other name gives false.
    */
   public boolean isA(String type) {
       return (filled && type.equals("polygon")) ||
              (!filled && type.equals("polyline"));
   }

   /**
    * Drawing is delegated to the view with both flags, so the view decides how to join and fill
    * the points.
    */
   public void draw(GraphicsView view) {
      view.drawPoly(points, closed, filled);
   }

   public String getExpressionType() {
      return TYPE;
   }

   /**
    * Function source holding the methods that can be called on a polygon
    * or polyline object.
    */
   private static class PolyShapeFunctionSource
      extends BasicFunctionSource {
      /**
       * Create the function source
       */
      PolyShapeFunctionSource() {
         super("PolyShapeExpression");

         // Converts both arguments to units, appends the point and returns VOID. A conformance
         // error becomes an EvaluationConformanceException; numeric and overlap errors become
         // InvalidArgumentException.
         addFunctionDefinition("addPoint",
                               new TwoArgMethod<PolyShapeExpression>(false) {
                                   protected Expression doMethod(Environment env,
                                       PolyShapeExpression obj,
                                       Expression x, Expression y)
                                       throws EvaluationException {
                                       try {
                                          obj.addPoint(BuiltinFunctionSource.getUnitValue(x), BuiltinFunctionSource.getUnitValue(y));
                                       } catch (calrira.errors.ConformanceException ce) {
                                          throw new EvaluationConformanceException(
                                             "Error when adding point to polygon.", ce,
                                             this, env);
                                       } catch (NumericException ne) {
                                          throw new InvalidArgumentException(ne.toString(), this);
                                       } catch (OverlapException oe) {
                                          throw new InvalidArgumentException(oe.toString(), this);
                                       }
                                       return VoidExpression.VOID;
                                   }
                               });

         // A null centroid means the list has no points, which is reported as an invalid argument
         // rather than returned.
         addFunctionDefinition("getCentroid",
               new ZeroArgMethod<PolyShapeExpression>(false) {
                  protected Expression doMethod(Environment env,
                        PolyShapeExpression obj)
                        throws EvaluationException {
                      try {
                         CalriraPoint pt = obj.points.getCentroidAndArea().centroid;

                           if (pt == null)
                              throw new InvalidArgumentException("getCentroid"
                                 + " called on a polygon with no points.", this);

                           return pt.toExpression();
                      } catch (NumericException ne) {
                         throw new EvaluationNumericException("PolyShapeExpression.getCentroid:  " + ne, this);
                      }
                  }
               });

         // Reads the area from the same centroid-and-area result that getCentroid uses.
         addFunctionDefinition("getArea",
               new ZeroArgMethod<PolyShapeExpression>(false) {
                  protected Expression doMethod(Environment env,
                        PolyShapeExpression obj)
                        throws EvaluationException {
                     try {
                        return BasicUnitExpression.construct(obj.points.getCentroidAndArea().area);
                     } catch (NumericException ne) {
                         throw new EvaluationNumericException("PolyShapeExpression.getArea:  " + ne, this);
                     }
                  }
               });

         // Opens the shape in the environment's default paint controller with the title "Calrira
         // graphics" and returns whatever that factory returns.
         addFunctionDefinition("show",
         	 	new calrira.function.ZeroArgMethod<PolyShapeExpression>(false) {
         	 		protected Expression doMethod(Environment env,
         	 				PolyShapeExpression obj)
         	 		   throws EvaluationException, SecurityException {
         	 			return env.getGraphicsViewFactory().createDefaultPaintController(obj.getDrawable(), env, "Calrira graphics", null);
         	 		}
         	 	});

         // Converts the current point list back into an expression.
         addFunctionDefinition("getPoints",
         	 	new calrira.function.ZeroArgMethod<PolyShapeExpression>(false) {
         	 		protected Expression doMethod(Environment env,
         	 				PolyShapeExpression obj)
         	 		   throws EvaluationException, SecurityException {
         	 			return obj.points.toExpression();
         	 		}
         	 	});

         // Converts both arguments to units and wraps the point list's inside test as a boolean
         // expression, mapping errors as addPoint does.
         addFunctionDefinition("isInside",
               new TwoArgMethod<PolyShapeExpression>(false) {
                  protected Expression doMethod(Environment env,
                        PolyShapeExpression obj, Expression xEx, Expression yEx)
                        throws EvaluationException {

                     try {
                        return CalriraBoolean.construct(
                           obj.points.isInside(BuiltinFunctionSource.getUnitValue(xEx),
                                               BuiltinFunctionSource.getUnitValue(yEx)));
                     } catch (calrira.errors.ConformanceException ce) {
                        throw new EvaluationConformanceException("Error in testing point in polygon.", ce, this, env);
                     } catch (NumericException ne) {
                         throw new InvalidArgumentException(ne.toString(), this);
                     } catch (OverlapException oe) {
                         throw new InvalidArgumentException(oe.toString(), this);
                     }
                  }
               });

         // Both arguments must already be UnitExpression instances; otherwise control falls past
         // the if to the InvalidArgumentException below. The resulting Point2DFloatList is wrapped
         // as a Java object for the caller.
         addFunctionDefinition("toPoint2DFloatList",
            new TwoArgMethod<PolyShapeExpression>(false) {
                protected Expression doMethod(Environment env,
                       PolyShapeExpression obj, Expression width,
                       Expression height)
                       throws EvaluationException, SecurityException {
                   try {
                       if (width instanceof UnitExpression &&
                           height instanceof UnitExpression) {
                          return JavaObjectFactory.create(
                             obj.toPoint2DFloatList(((UnitExpression)width).getUnit(),
                                                    ((UnitExpression)height).getUnit()));
                       }
                   } catch (NumericException ne) {
                       throw new EvaluationNumericException("Numeric exception " +
                              "in polygon.toPoint2DFloat:\n   " + ne, this);
                   }
                   throw new InvalidArgumentException("Arguments to " +
                       "polygon.toPoint2DFloat list must be units.", this);
                }
             });

      }
   }
}
