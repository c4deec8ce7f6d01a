/*
 * Forms the common AWT drawing view: drawing, transform, clip and style calls are passed to a
 * RenderingDelegate that setGraphics chooses for each new Graphics object. The draw methods and
 * setAlpha print an error and do nothing when no delegate exists yet. setStroke, drawText,
 * setColor and the transform, clip and antialiasing calls use the delegate or Graphics directly,
 * so setGraphics must come before them. Foreground and background colours are stored here, and
 * background changes go to one optional listener. Subclasses supply the renderer bounding box and
 * the device resolution, which setFont uses to size fonts.
 */
package calrira.graphics;

import calrira.expr.Environment;
import calrira.numeric.CalriraInt;
import calrira.numeric.NumericException;
import calrira.units.Unit;
import calrira.units.UnitMath;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Toolkit;

/**
 * This is a general view for doing drawing using AWT.  It takes a
 * variety of calls from the graphics expressions and draws onto an
 * AWT Graphics, Graphics2D, or printer.  This is essentially an
 * opaque wrapper around a RenderingDelegate, which may be one of
 * several different implementations.  When a Graphics object is set,
 * the view decides which type of delegate to use.
 */

public abstract class AWTGraphicsView extends AbstractGraphicsView {

	//===== FIELDS =====

	protected Environment env;
	/**
	 * Current AWT target; null until setGraphics is called.
	 */
	protected Graphics g;
	/**
	 * Replaced each time setGraphics receives a different Graphics object.
	 */
	private RenderingDelegate renderer;

	/**
	 * Colour set explicitly; while null, getColor falls back to the Graphics colour or black.
	 */
	private CalriraColor color;
	protected CalriraColor background;
	private BackgroundChangedListener backgroundChangedListener;

	private Font font;

	//===== METHODS =====

	public AWTGraphicsView(Environment env) {
		this.env = env;
		g = null;
		renderer = null;
		color = null;
		background = null;
		backgroundChangedListener = null;
		font = null;
	}

	public void drawLine(final Unit x1, final Unit y1, final Unit x2, final Unit y2) {
		if (renderer == null) {
			System.err.println("AWTGraphicsView.drawLine:  no delegate!");
		} else {
			renderer.drawLine(x1, y1, x2, y2);
		}
	}

	public void setBackgroundChangedListener(final BackgroundChangedListener l) {
		backgroundChangedListener = l;
	}

	public void drawRectangle(final Unit x, final Unit y, final Unit width, final Unit height, final boolean filled) {
		if (renderer == null) {
			System.err.println("AWTGraphicsView.drawRectangle:  no delegate!");
		} else {
			renderer.drawRectangle(x, y, width, height, filled);
		}
	}

	public void drawEllipse(final Unit x, final Unit y, final Unit width, final Unit height, final boolean filled) {
		if (renderer == null) {
			System.err.println("AWTGraphicsView.drawEllipse:  no delegate!");
		} else {
			renderer.drawEllipse(x, y, width, height, filled);
		}
	}

	public void drawPoly(final CalriraPointList points, final boolean filled, final boolean closed) {
		if (renderer == null) {
			System.err.println("AWTGraphicsView.drawPoly:  no delegate!");
		} else {
			renderer.drawPoly(points, filled, closed);
		}
	}

	public void drawGeneralPath(final GeneralPathExpression gpe, final boolean filled) {
		if (renderer == null) {
			System.err.println("AWTGraphicsView.drawGeneralPath:  no delegate!");
		} else {
			renderer.drawGeneralPath(gpe, filled);
		}
	}

	public void drawImage(final CalriraImage calriraImage, final Unit x, final Unit y, final Unit width, final Unit height, final IntRectangle sourceRect) {
		if (renderer == null) {
			System.err.println("AWTGraphicsView.drawImage:  no delegate!");
		} else {
			renderer.drawImage(calriraImage, x, y, width, height, sourceRect);
		}
	}

	public abstract BoundingBox getRendererBoundingBox();

	public CalriraColor getColor() {
		// With no colour set and a Graphics present, this returns the Graphics' current RGB as a
		// new colour; with neither, it returns BLACK.
		return (color == null) ? (g != null) ? new BasicCalriraColor(g.getColor().getRGB()) : BasicCalriraColor.BLACK : color;
	}

	public void setColor(CalriraColor color) {
		this.color = color;
		// Packed value is read as ARGB, so transparency carries over to AWT.
		g.setColor(new Color(color.getPacked(), true));
	}

	public void setAlpha(double alpha) {
		if (renderer == null) {
			System.err.println("AWTGraphicsView.setAlpha:  no delegate!");
		} else {
			renderer.setAlpha(alpha);
		}
	}

	public CalriraColor getBackgroundColor() {
		return background;
	}

	public void setBackgroundColor(CalriraColor c) {
		// Stored before the listener runs, so a listener that calls getBackgroundColor sees the
		// new value.
		background = c;
		if (backgroundChangedListener != null) {
			backgroundChangedListener.backgroundChanged(c);
		}
	}

	public void setFont(final String fontName, final int style, final Unit size) {
		// Font size depends on the renderer box height and the device resolution, so without a box
		// the call changes nothing.
		BoundingBox bbox = getRendererBoundingBox();
		if (bbox != null) {
			Unit height = bbox.getHeight();
			Unit resolution = getDeviceResolution();

			try {
				// The Unit size is turned, with the box height and resolution, into the integer
				// size FontFactory takes.
				Font font = FontFactory.construct(fontName, style, Coord.getIntCoord(size, height, resolution));
				this.font = font;

				// The font is kept in the field even with no Graphics set yet.
				if (g != null) {
					g.setFont(font);
				}
			} catch (NumericException e) {
				System.err.println("AWTGraphicsView.setFont:  NumericException:\n  " + e);
			}
		}
	}

	public void setStroke(final Unit width) {
		renderer.setStroke(width);
	}

	public void drawText(final String text, final Unit x, final Unit y, final int justifyHoriz, final int justifyVert, final Unit angle) {
		renderer.drawText(text, x, y, justifyHoriz, justifyVert, angle);
	}

	public void setGraphics(final Graphics g) {
		// Runs before the identity check, so even a repeated call with the same Graphics resets
		// its colour to black.
		g.setColor(Color.black);

		if (this.g == g) {
			// We're already set to monitor that graphics object.
			return;
		}

		this.g = g;

		// Now we need to figure out if this graphics object is a G2D.
		if (GraphicsUtils.isGraphics2D(g)) {
			try {
				// The Graphics2D delegate is loaded by name and built through its
				// (AWTGraphicsView, Graphics, Environment) constructor; any failure falls through
				// to the basic delegate.
				Class renClass = Class.forName("calrira.graphics.Graphics2DRenderingDelegate");
				if (renClass != null) {
					// Now set this delegate with the Graphics object.
					renderer = (RenderingDelegate) renClass.getConstructor(AWTGraphicsView.class, Graphics.class, Environment.class).newInstance(this, g, env);
					// Returning here keeps the loaded delegate from being replaced by the fallback
					// below.
					return;
				}
			} catch (Exception e) {
				System.err.println("Couldn't find calrira.graphics.Graphics2DRenderingDelegate:\n  " + e);
			}
		}

		// Not a Graphics2D, or its delegate couldn't be created.  Make a new GraphicsRenderingDelegate.
		renderer = new GraphicsRenderingDelegate(this, g, env);
	}

	/**
	 * The parent is notified before this view's own paint listener.
	 */
	public void paintRequested() {
		if (parent != null) {
			parent.paintRequested();
		}

		callPaintListeners();
	}

	public void printRequested() {
		if (parent != null) {
			parent.printRequested();
		}

		callPrintListeners();
	}

	/**
	 * Returns device dots per inch as a Unit, or null when no inch unit is found, the toolkit is
	 * missing or the division fails. For example, a toolkit reporting 96 gives 96 divided by the
	 * inch unit.
	 */
	public static Unit getScreenResolution(final Environment env) {
		Unit inch = GraphicsUtils.getInch(env);
		if (inch != null) {
			Toolkit t = Toolkit.getDefaultToolkit();
			if (t == null) {
				env.outputln("Could not get default toolkit!");
			} else {
				try {
					return UnitMath.divide(CalriraInt.construct(t.getScreenResolution()), inch);
				} catch (NumericException e) {
					env.outputln("AWTComponentGraphicsView:  weird NumericException\n   " + e);
				}
			}
		}

		return null;
	}

	/**
	 * Transforms and clips are kept by the delegate; each save should be matched by a restore on
	 * the same delegate.
	 */
	public void transform(CoordinateTransformer trans) {
		renderer.transform(trans);
	}

	public void saveTransform() {
		renderer.saveTransform();
	}

	public void restoreTransform() {
		renderer.restoreTransform();
	}

	public void clip(ClippableGraphicsExpression clip) {
		renderer.clip(clip);
	}

	public void saveClip() {
		renderer.saveClip();
	}

	public void restoreClip() {
		renderer.restoreClip();
	}

	public void setAntialiased(boolean antialiased) {
		renderer.setAntialiased(antialiased);
	}

	public void setAntialiasedText(boolean antialiasedText) {
		renderer.setAntialiasedText(antialiasedText);
	}
}
