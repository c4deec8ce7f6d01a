/*
 * A singleton drawable expression that, when drawn, asks the GraphicsView to save its current
 * transformation. It evaluates to itself, reports no bounding box, and matches only itself
 * structurally.
 */
package calrira.graphics;

import calrira.expr.Environment;
import calrira.expr.Expression;
import calrira.expr.GraphicsExpression;
import calrira.expr.TerminalExpression;
import calrira.symbolic.MatchingContext;

/**
 * A unique object that, when drawn, tells the GraphicsView to save the
 * current transformation.
 */

public class SaveTransformExpression extends TerminalExpression implements Drawable, 
                                                                           GraphicsExpression {

   /**
    * The single shared instance. The private constructor keeps it unique, which is what lets
    * structureEquals compare by identity.
    */
   public final static SaveTransformExpression INSTANCE = new SaveTransformExpression();

   private final static String TYPE = "SaveTransformExpression";


   private SaveTransformExpression() {
   }
      
   public BoundingBox getBoundingBox() {
      // Returns null because this element draws nothing itself.
      return null;
   }

   public void draw(GraphicsView gv) {
      gv.saveTransform();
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
      return (e == this);
   }
}
