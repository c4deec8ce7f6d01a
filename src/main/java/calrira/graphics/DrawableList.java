package calrira.graphics;

import calrira.errors.ConformanceException;
import calrira.numeric.NumericException;
import calrira.numeric.OverlapException;

import java.util.Vector;

/**
 * This class keeps track of a list of drawables and facilitates
 * iteration over them and drawing them.
 */


public class DrawableList implements Drawable {
    /**
     * drawables stays null until the first add. Until then draw does nothing and getBoundingBox
     * returns null.
     */
    private Vector<Drawable> drawables = null;
    private BoundingBox bbox = null;


    /**
     * Add a drawable to the list
     */
    public void add(Drawable d) {
        if (drawables == null) {
            drawables = new Vector<Drawable>();
            bbox = d.getBoundingBox();
        } else {
            try {
                // If the union fails, bbox keeps its previous value. The drawable is still added
                // and drawn, but its extent is left out of bbox.
                bbox = BoundingBox.union(bbox, d.getBoundingBox());
            } catch (ConformanceException ce) {
                // Bounding boxes that cannot be combined are ignored.
            } catch (NumericException ne) {
            } catch (OverlapException oe) {
            }
        }
        drawables.addElement(d);
    }

    /**
     * Draw the shapes to the view.
     */
    @Override
    public void draw(GraphicsView view)  {
        if (drawables != null) {
            int s = drawables.size();
            for (int i = 0; i < s; i++) {
                // Items are drawn in the order they were added.
                drawables.elementAt(i).draw(view);
            }
        }
    }


    /**
     * Get the bounding box of the shapes.
     */
    @Override
    public BoundingBox getBoundingBox() {
        return bbox;
    }
}
