package calrira.graphics;

import calrira.errors.ConformanceException;
import calrira.expr.Environment;
import calrira.expr.Expression;
import calrira.numeric.NumericException;
import calrira.numeric.OverlapException;
import calrira.symbolic.MatchingContext;
import calrira.units.Unit;

public class LineExpression extends SingleGraphicsExpression implements Drawable {
   private BoundingBox bb;

   Unit x1;
   Unit y1;
   Unit x2;
   Unit y2;

   public LineExpression(Unit x1, Unit y1, Unit x2, Unit y2, Unit w) throws ConformanceException, NumericException, OverlapException
   {
      // The bounding box is built before the fields are set, so an exception here leaves no
      // partial object. w affects only the bounding box.
      this.bb = new BoundingBox(x1, y1, x2, y2, w, false);
      this.x1 = x1;
      this.y1 = y1;
      this.x2 = x2;
      this.y2 = y2;
   }


   /**
    * Tells renderer to immediately draw this shape.
    */
   public void draw(GraphicsView r) {
      // The line width is not passed to drawLine.
      r.drawLine(x1, y1, x2, y2);
   }

   /**
    * Returns the bounding box of this object.
    */
   public BoundingBox getBoundingBox() { return bb; }

   /**
    * Returns the name of the type of this expression for internal Calrira use.
    */
   public String getExpressionType() { return "LineExpression"; }

   /**
    * Returns true only if the other expression is this very same object.
    */
   public boolean structureEquals(Expression e, MatchingContext context, Environment env,
                                  boolean isPattern)
   {
      // Two lines with identical endpoints are still unequal.
      return (this == e);
   }

   /** Get the Drawable object that can draw this expression. */
   public Drawable getDrawable() { return this; }

}
