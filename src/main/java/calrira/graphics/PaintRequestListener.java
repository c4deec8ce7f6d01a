/*
 * Callback contract: supplies drawable bounds and paints into a given view.
 */
package calrira.graphics;

public interface PaintRequestListener {
    BoundingBox getDrawableBoundingBox();
    void paintRequested(GraphicsView gv);
}
