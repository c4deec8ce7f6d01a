package calrira.graphics;

import calrira.errors.ConformanceException;
import calrira.expr.Environment;
import calrira.numeric.NumericException;
import calrira.numeric.OverlapException;
import calrira.units.Unit;

/**
 * This class represents a drawable ellipse, specified by its bounding box.
 * It may be filled or non-filled.
 */
public class EllipseExpression extends ShapeExpression
    implements ClippableGraphicsExpression {

    // The type string for this object
    public static final String TYPE = "EllipseExpression";


    /**
     * @param x  The leftmost X coordinate of the bounding box.
     * @param y  The uppermost Y coordinate of the bounding box.
     * @param width  The width (x extent of the bounding box.)
     * @param height  The height (y extent of the bounding box.)
     * @param f  A flag specifying whether the ellipse should be filled.
     * @param strokeWidth  The width of the stroke, or null if the stroke
     * width should be inherited.
     * @param env  The environment.
     */
    public EllipseExpression(Unit x, Unit y, Unit width, Unit height,
                             boolean f, Unit strokeWidth,
                             Environment env) throws  ConformanceException, NumericException, OverlapException {

        super(x, y, width, height, f, strokeWidth);
    }


    /**
     * Construct an EllipseExpression from a BoundingBox (where the bounding
     * box specifies the extents of the ellipse.)
     */
    public EllipseExpression (BoundingBox shapeBB, BoundingBox strokeBB,
                              boolean f) throws ConformanceException, NumericException, OverlapException {
        super(shapeBB, strokeBB, f);
    }

    /**
     * Draw the shape to the view.
     */
    @Override
    public void draw(GraphicsView view)  {
        // Only shapeBox sets the drawn extents. boxWithStroke is not used for drawing.
        view.drawEllipse(shapeBox.getLeft(), shapeBox.getTop(),
                         shapeBox.getWidth(), shapeBox.getHeight(), isFilled());
    }


    /**
     * Gets the type of this expression.
     *
     * @return the string "EllipseExpression"
     */
    @Override
    public String getExpressionType() {
        return TYPE;
    }


    /**
     * Scale and translate this expression, as per the description in the
     * GraphicsExpression interface.
     */
    @Override
    public EllipseExpression scaleAndTranslate(Unit sx, Unit sy, Unit tx, Unit ty)
        throws NumericException, ConformanceException, OverlapException {

        // Both boxes get the same scale and translation. A null stroke box stays null in the copy.
        BoundingBox strokeBBCopy;

        // The stroke box may be null.
        if (boxWithStroke != null)
            strokeBBCopy = boxWithStroke.scaleAndTranslate(sx, sy, tx, ty);
        else
            strokeBBCopy = boxWithStroke;

        // A new EllipseExpression is built from the scaled boxes and keeps the same fill flag.
        EllipseExpression re =
            new EllipseExpression(shapeBox.scaleAndTranslate(sx, sy, tx, ty), strokeBBCopy,
                                  isFilled());
        return re;
    }
}
