/*
 * A view placed between a parent view and a child view. State queries and drawing-state changes
 * (colour, background, bounds, resolution, transform and clip) pass down to the child, while
 * paint, print and resize notifications pass up to the parent. The view holds no drawing state of
 * its own, so with no child the getters fall back to black or null and the setters do nothing.
 */
package calrira.graphics;

import calrira.units.Unit;

public abstract class MiddleGraphicsView extends AbstractGraphicsView {
    public CalriraColor getColor() {
	// Without a child, this reports black rather than null.
	return ((child != null) ? child.getColor() : BasicCalriraColor.BLACK);
    }

    public void setColor(CalriraColor color) {
	if (child != null)
	    child.setColor(color);
    }

    public CalriraColor getBackgroundColor() {
 	return ((child != null) ? child.getBackgroundColor() : null);
    }

    public void setBackgroundColor(CalriraColor color) {
	if (child != null)
	    child.setBackgroundColor(color);
    }

    public BoundingBox getRendererBoundingBox() 
    {
 	return ((child != null) ? child.getRendererBoundingBox() : null);
    }

    public Unit getDeviceResolution() 
    {
	Unit res;
	if (child != null) 
	{ 
	    res = child.getDeviceResolution(); 
	} 
	else 
	{ 
	    // With no child, a diagnostic is printed and null is returned, so callers must handle a
	    // null resolution.
	    System.out.println("MiddleGraphicsView:  getDeviceResolution:  no child!");
	    res = null;
	}

	return res;
    }


    public void paintRequested() {
	// Notify the parent first, then call paint listeners.
	if (parent != null)
	    parent.paintRequested();
	callPaintListeners();
    }

    public void printRequested() {
	// Notify the parent first, then call our print listeners.
	if (parent != null)
	    parent.printRequested();
	callPrintListeners();
    }

    /**
     * Modification notices travel toward the child, the opposite direction from resize notices.
     */
    public void drawableModified() {
	// Pass the notification on to the child.
	if (child != null)
	    child.drawableModified();
    }

    public void rendererResized() {
	// Pass the resize notification up to the parent.
	if (parent != null)
	    parent.rendererResized();
    }

    /**
     * With no child, save and restore of the transform and clip are silent no-ops.
     */
    public void saveTransform() {
	if (child != null)
	    child.saveTransform();
    }

    public void restoreTransform() {
	if (child != null)
	    child.restoreTransform();
    }

    public void saveClip() {
	if (child != null)
	    child.saveClip();
    }

    public void restoreClip() {
	if (child != null)
	    child.restoreClip();
    }
}
