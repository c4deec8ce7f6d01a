package calrira.graphics;

/**
 * This interface is for drawable objects:  objects which can draw themselves
 * to a <code>GraphicsView</code>.
 */
public interface Drawable {

    /**
     * Draw the shape to the view.
     */
    public void draw(GraphicsView view);


    /**
     * Get, or estimate if necessary, the bounding box of the shape.
     */
    public BoundingBox getBoundingBox();
}
