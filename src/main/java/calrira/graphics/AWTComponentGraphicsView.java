/*
 * Shows Calrira drawables on an AWT Component and keeps a pixel-sized bounding box in step with
 * that component. The box is rebuilt on each paint request only when the component's width or
 * height has changed, and a rebuild tells the parent view through rendererResized. Drawable
 * changes are passed down to the child view and then trigger a component repaint. Background
 * changes recolour the component and, once a Graphics is set, fill it at once. The screen
 * resolution is read once, at construction.
 */
package calrira.graphics;

import calrira.errors.ConformanceException;
import calrira.expr.Environment;
import calrira.numeric.NumericException;
import calrira.numeric.OverlapException;
import calrira.units.Unit;

import java.awt.Color;
import java.awt.Component;

/**
 * This view displays arbitrary Calrira drawables onto an AWT Component.
 * It monitors changes to the component and redraws accordingly.  If the
 * drawable is modified, the component will be repainted.
 */

public class AWTComponentGraphicsView extends AWTGraphicsView implements BackgroundChangedListener {

	//===== FIELDS =====

	private final Component component;
	/**
	 * Pixel size the cached box was built for; the -1 start values never equal a real size, so the
	 * first paint always builds the box.
	 */
	private int lastWidth;
	private int lastHeight;
	private BoundingBox bbox;
	private Unit resolution;

	//===== METHODS =====

	public AWTComponentGraphicsView(Component c, Environment env) {
		super(env);
		component = c;
		component.setBackground(Color.white);

		lastWidth = -1;
		lastHeight = -1;
		bbox = null;
		resolution = getScreenResolution(env);
	}

	/**
	 * Synchronized so size checks and box updates from different threads do not interleave. For
	 * example, a 400x300 component gives BoundingBox(0, 0, 400, 300); a later paint at 400x300
	 * skips the rebuild and sends no resize.
	 */
	private synchronized void recalculateBoundingBox(final int width, final int height) {
		try {
			if (width != lastWidth || height != lastHeight || bbox == null) {
				lastWidth = width;
				lastHeight = height;
				bbox = new BoundingBox(0, 0, width, height);
				// Runs after bbox is replaced, so a parent that asks for the box while reacting
				// already sees the new size.
				rendererResized();
			}
		} catch (ConformanceException | NumericException | OverlapException ignored) {
			// A null box makes the next getRendererBoundingBox call try again instead of keeping a
			// stale box.
			bbox = null;
		}
	}

	public BoundingBox getRendererBoundingBox() {
		if (bbox == null) {
			// Builds the box lazily when it is asked for before any paint or after a failed
			// rebuild.
			recalculateBoundingBox(component.getWidth(), component.getHeight());
		}

		return bbox;
	}

	public Unit getDeviceResolution() {
		return resolution;
	}

	public void drawableModified() {
		if (child != null) {
			child.drawableModified();
		}

		component.repaint();
	}

	public void backgroundChanged(final CalriraColor c) {
		// The packed value is read as ARGB, so the colour's alpha is kept.
		Color color = new Color(c.getPacked(), true);
		component.setBackground(color);

		if (g != null) {
			Color oldColor = g.getColor();
			g.setColor(color);
			g.fillRect(0, 0, component.getWidth(), component.getHeight());

			// Restores the drawing colour so shapes drawn later are not painted in the background
			// colour.
			g.setColor(oldColor);
		}
	}

	public void rendererResized() {
		if (parent != null) {
			parent.rendererResized();
		}
	}

	public void paintRequested() {
		// The box is brought up to date before the parent and paint listeners are notified, so
		// they draw against the current size.
		recalculateBoundingBox(component.getWidth(), component.getHeight());
		super.paintRequested();
	}
}
