package calrira.graphics;

import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.GraphicsExpression;
import calrira.expr.InvalidChildException;
import calrira.symbolic.MatchingContext;

/**
 * A class that should be extended when a class implements a graphics
 * expression that is a single element that can be drawn.  This implements
 * some of the methods of GraphicsExpression so that classes that extend
 * this only need to implement:
 *
 * getDrawable()
 * structureEquals()
 * getExpressionType()
 * getBoundingBox()
 * and we inherit:
 * isConstant()
 * evaluate()
 * getChildCount()
 * getChild()
 */

public abstract class SingleGraphicsExpression implements GraphicsExpression, Drawable {

   /**
    * A single drawable element evaluates to itself.
    */
   public Expression evaluate(Environment env) throws EvaluationException {
      return this;
   }
   
   public int getChildCount() {
      return 0;
   }
   
   public Expression getChild(int num) throws InvalidChildException {
      // This always throws, since getChildCount is 0.
      throw new InvalidChildException("SingleGraphicsExpression has no children", this);
   }

   /**
    * Reports non-constant, even though evaluate always returns this unchanged.
    */
   public boolean isConstant() {
      return false;
   }

   /**
    * Subclasses render themselves through the GraphicsView passed in.
    */
   public abstract void draw(GraphicsView gv);

   public abstract String getExpressionType();
   
   public abstract boolean structureEquals(Expression e,
                                MatchingContext context,
                                Environment env,
                                boolean evaluate);

}
