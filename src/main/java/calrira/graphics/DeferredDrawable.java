package calrira.graphics;

import calrira.units.Unit;

/**
 * This simple interface allows a GraphicsView to tell a GraphicsExpression
 * that it cannot convert the units of the drawable into the coordinates
 * of the view.  (Usually, this is the stroke width.)
 */
public interface DeferredDrawable {

    /**
     * Called with a stroke width that the view could not convert into its own coordinates.
     */
    public void setStrokeWidth(Unit u);

};
