package calrira.graphics;

import calrira.expr.BasicUnitExpression;
import calrira.expr.Environment;
import calrira.expr.Expression;
import calrira.expr.GraphicsExpression;
import calrira.expr.InvalidChildException;
import calrira.symbolic.MatchingContext;

/**
 * A graphics expression that applies a coordinate transformation to the
 * GraphicsView when drawn.
 */


public class TransformGraphicsExpression implements Drawable, GraphicsExpression {

   /**
    * The getter hands this same object out, so changes to it show up in every later draw.
    */
   private CoordinateTransformer trans;

   private final static String TYPE = "TransformGraphicsExpression";

   public TransformGraphicsExpression(CoordinateTransformer ct) {
      trans = ct;
   }

   /**
    * Gets the coordinate transformer associated with this object.  By calling this you promise to be
    * very careful with it and not to change any of its values.
    */
   public CoordinateTransformer getCoordinateTransformer() {
      return trans;
   }

   public calrira.graphics.BoundingBox getBoundingBox() {
      // A transform adds no extent of its own.
      return null;
   }

   public void draw(GraphicsView gv) {
         // The transform takes effect in the view only when this is drawn.
         gv.transform(trans);
   }

   public Drawable getDrawable() {
      return this;
   }

   public Expression evaluate(Environment env) {
      return this;
   }

   public boolean isConstant() {
      return true;
   }

   public String getExpressionType() {
      return TYPE;
   }

   public boolean structureEquals(Expression e,
                                  MatchingContext context,
                                  Environment env,
                                  boolean evaluate) {
      // Equality is by identity only. Two expressions with equal coefficients do not match.
      return (e == this);
   }

   public int getChildCount() {
      // The six transform coefficients are exposed as children.
      return 6;
   }

   public Expression getChild(int i) throws InvalidChildException {
      // The range is checked first, so callers get InvalidChildException instead of an array index
      // error.
      if ((i < 0) || (i > 5))
         throw new InvalidChildException("TransformGraphicsExpression.getChild: invalid child "+i, this);
      return BasicUnitExpression.construct(trans.getCoefficients()[i]);
   }



}
