/*
 * Contract for graphics expressions usable as clip paths: each reports a bounding box and can be
 * scaled and translated per axis by unit values.
 */
package calrira.graphics;

import calrira.errors.ConformanceException;
import calrira.expr.GraphicsExpression;
import calrira.numeric.NumericException;
import calrira.numeric.OverlapException;
import calrira.units.Unit;

public interface ClippableGraphicsExpression extends GraphicsExpression {

    BoundingBox getBoundingBox();

    ClippableGraphicsExpression scaleAndTranslate(Unit xScale, Unit yScale, Unit xTra, Unit yTra) throws NumericException, ConformanceException, OverlapException;

}
