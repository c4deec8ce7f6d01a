/*
 * Holds the geometry of an axis-aligned shape as a bounding box plus a fill flag, for subclasses
 * to draw. The constructors either build shapeBox from a corner and a size or take it directly.
 * For outline shapes they also build boxWithStroke, which getBoundingBox then prefers. getChild
 * exposes left, top, width, height and the flag as five child expressions, and structureEquals
 * compares these one by one against another expression of the same type.
 */
package calrira.graphics;

import calrira.errors.ConformanceException;
import calrira.expr.BasicUnitExpression;
import calrira.expr.Environment;
import calrira.expr.Expression;
import calrira.expr.CalriraBoolean;
import calrira.expr.GraphicsExpression;
import calrira.expr.InvalidChildException;
import calrira.numeric.NumericException;
import calrira.numeric.OverlapException;
import calrira.symbolic.MatchingContext;
import calrira.units.Unit;
import calrira.units.UnitMath;

/**
 * This class holds data about a shape, specifically, a simply
 * enclosed shape with a bounding-box in the form (x, y, width, height)
 * and whether or not it is a filled shape or a wireframe shape.
 */

public abstract class ShapeExpression implements Drawable, GraphicsExpression {

	/**
	 * The shape's own extent without stroke, with corners (x, y) and (x+width, y+height).
	 */
	protected BoundingBox shapeBox;
	/**
	 * If filled is false, then this box is built from shapeBox and the stroke width.
	 * If filled is true, then this value is null.
	 */
    protected BoundingBox boxWithStroke;
	
    private boolean filled;


    public ShapeExpression(Unit x,
                           Unit y,
                           Unit width,
                           Unit height,
                           boolean filled,
                           Unit strokeWidth) throws ConformanceException, NumericException, OverlapException {
        // Width and height become right and bottom edges: x=10 with width=5 gives a right edge of
        // 15.
        shapeBox = new BoundingBox(x, y, UnitMath.add(x, width), UnitMath.add(y, height));

        this.filled = filled;
        // Only outline shapes get a stroke-widened box. Filled shapes leave it null, so
        // getBoundingBox falls back to shapeBox.
        if (filled)
            boxWithStroke = null;
        else
            boxWithStroke = new BoundingBox(x, y, UnitMath.add(x, width), UnitMath.add(y, height), strokeWidth, filled);
    }

    public ShapeExpression(BoundingBox shapeBox,
                           boolean filled,
                           Unit strokeWidth) throws ConformanceException, NumericException, OverlapException {
        this.shapeBox = shapeBox;
        this.filled = filled;
        if (filled)
            boxWithStroke = null;
        else
            boxWithStroke = new BoundingBox(shapeBox.getLeft(), shapeBox.getTop(), 
                                            shapeBox.getRight(), shapeBox.getBottom(), 
                                            strokeWidth, filled);
    }

    /**
     * Uses both boxes as given. To keep the field's documented rule, the caller must pass a null
     * boxWithStroke when filled is true.
     */
    public ShapeExpression(BoundingBox shapeBox, BoundingBox boxWithStroke, boolean filled) throws ConformanceException,
                                                                                                   NumericException,
                                                                                                   OverlapException {
        this.shapeBox = shapeBox;
        this.filled = filled;
        this.boxWithStroke = boxWithStroke;
    }

    public int getChildCount() {
        return 5;
    }
    
    public Expression getChild(int num) throws InvalidChildException {
        switch (num) {
            // Width and height are returned rather than the right and bottom edges, matching the
            // first constructor's arguments.
            case 0: return BasicUnitExpression.construct(shapeBox.getLeft());
            case 1: return BasicUnitExpression.construct(shapeBox.getTop());
            case 2: return BasicUnitExpression.construct(shapeBox.getWidth());
            case 3: return BasicUnitExpression.construct(shapeBox.getHeight());
            case 4: return CalriraBoolean.create(filled);
            default: throw new InvalidChildException("Invalid child " + num + " requested for ShapeExpression.", this);
        }
    }
    
    public boolean isFilled() {
        return filled;
    }

    public BoundingBox getBoundingBox() {
        // Outline shapes report the stroke-inclusive box, so the stroked edge counts toward the
        // extent.
        return (boxWithStroke != null) ? boxWithStroke : shapeBox;
    }

    public Drawable getDrawable() {
        return this;
    }

    public boolean isConstant() {
        return true;
    }

    public Expression evaluate(Environment env) {
        return this;
    }

    public boolean structureEquals(Expression e, MatchingContext context, Environment env, boolean evaluate) {
      if (e == this) {
         return true;
      } else {
         // Types are compared with ==, so this relies on getExpressionType returning the same
         // String instance for equal types, such as a shared constant.
         if (e.getExpressionType() == getExpressionType()) {
            // Children 0 to 4 are compared, including the filled flag, so filled and outline
            // shapes with equal geometry do not match.
            for (int i = 0; i <= 4; i++) {
               try {
                  if (! getChild(i).structureEquals(e.getChild(i), context, env, evaluate)) {
                     return false;
                  }
               } catch (InvalidChildException ice) {
                  return false;
               }
            }
            return true;
         }
         else return false;
      }
   }
}
