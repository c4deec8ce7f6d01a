/*
 * Represents an axis-aligned rectangle as a shape expression built from a shape box and an
 * optional box that includes the stroke, with both boxes kept in the ShapeExpression parent.
 * Drawing uses only the shape box, and scaling or translating creates a new rectangle with both
 * boxes transformed the same way. The class adds clipping support and its own type name to the
 * parent's behavior.
 */
package calrira.graphics;

import calrira.errors.ConformanceException;
import calrira.numeric.NumericException;
import calrira.numeric.OverlapException;
import calrira.units.Unit;

public class RectangleExpression extends ShapeExpression
   implements ClippableGraphicsExpression {

   public static final String TYPE = "RectangleExpression";

   /**
    * Position, size, fill and line width are passed on to ShapeExpression, which builds the boxes;
    * its exceptions propagate.
    */
   public RectangleExpression(Unit x, Unit y,
                              Unit width, Unit height, boolean filled, Unit lineWidth)
         throws calrira.errors.ConformanceException, NumericException, OverlapException {
      super(x, y, width, height, filled, lineWidth);
   }

   public RectangleExpression(BoundingBox shapeBoundingBox,
                              BoundingBox boxWithStroke, boolean filled)
         throws calrira.errors.ConformanceException, NumericException, OverlapException {
      super(shapeBoundingBox, boxWithStroke, filled);
   }

   /**
    * The stroke box is not used when drawing; left, top, width and height all come from shapeBox.
    */
   public void draw(GraphicsView view) {
      view.drawRectangle(shapeBox.getLeft(), shapeBox.getTop(),
                         shapeBox.getWidth(), shapeBox.getHeight(), isFilled());
   }

   public RectangleExpression scaleAndTranslate(Unit xScale, Unit yScale,
                                                Unit xTranslation, Unit yTranslation)
         throws NumericException, calrira.errors.ConformanceException, OverlapException {

      // A missing stroke box stays null in the result; otherwise it gets the same scale and
      // translation as the shape box so the two stay aligned.
      BoundingBox newStrokeBox;
      if (boxWithStroke == null)
         newStrokeBox = null;
      else
         newStrokeBox = boxWithStroke.scaleAndTranslate(xScale, yScale,
                                                        xTranslation, yTranslation);

      // Builds a new rectangle with the same fill, so the receiver is not modified.
      return new RectangleExpression(shapeBox.scaleAndTranslate(xScale, yScale,
                                                                   xTranslation, yTranslation),
                                        newStrokeBox, isFilled());
   }


   public String getExpressionType() {
      return TYPE;
   }
}
