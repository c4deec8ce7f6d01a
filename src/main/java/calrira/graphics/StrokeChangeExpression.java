/*
 * A drawable expression that, when drawn, sets the GraphicsView stroke width to a stored unit
 * value. It evaluates to itself and exposes the width as its one child. Two such expressions match
 * structurally when their widths compare equal.
 */
package calrira.graphics;

import calrira.errors.ConformanceException;
import calrira.expr.BasicUnitExpression;
import calrira.expr.Environment;
import calrira.expr.Expression;
import calrira.expr.GraphicsExpression;
import calrira.expr.InvalidChildException;
import calrira.numeric.NumericException;
import calrira.numeric.OverlapException;
import calrira.symbolic.MatchingContext;
import calrira.units.Unit;
import calrira.units.UnitMath;

/**
 * A graphics expression that changes the stroke width of the GraphicsView.
 */

public class StrokeChangeExpression implements Drawable, GraphicsExpression {
   /**
    * Passed as is to the view when drawn, and compared with UnitMath in structureEquals.
    */
   private Unit strokeWidth;

   public final static String TYPE = "StrokeChangeExpression";
   
      
   public StrokeChangeExpression(Unit w) {
      strokeWidth = w;
   }
   
   public BoundingBox getBoundingBox() {
      // Null because changing the stroke draws nothing itself.
      return null;
   }

   public Drawable getDrawable() {
      return this;
   }

   public int getChildCount() {
      return 1;
   }

   public void draw(GraphicsView gv) {
         gv.setStroke(strokeWidth);
   }

   public Expression getChild(int num) throws InvalidChildException {
      switch (num) {
         case 0: return BasicUnitExpression.construct(strokeWidth);
         default: throw new InvalidChildException("Invalid child for stroke", this);
      }
   }

   public boolean isConstant() {
         return true;
   }

   public boolean structureEquals(Expression e,
                                  MatchingContext context,
                                  Environment env,
                                  boolean evaluate) {
      if (e == this) { 
         return true;
      } else {
         try {
            // Matching is by value, not identity: two distinct instances with equal widths match.
            // A comparison that throws counts as no match.
            return (e instanceof StrokeChangeExpression) && (UnitMath.compare(strokeWidth, ((StrokeChangeExpression)e).strokeWidth) == 0);
         } catch (ConformanceException ce) {
            // This shouldn't happen.
            return false;
         } catch (NumericException ne) {
            //This shouldn't happen
            return false;
         } catch (OverlapException oe) {
            //This shouldn't happen
            return false;
         }
      }
   }

   public Expression evaluate(Environment env) {
      return this;
   }

   public String getExpressionType() {
      return TYPE;
   }

}
