package calrira.graphics;

/**
 * A base class for graphics views.
 */

public abstract class AbstractGraphicsView implements GraphicsView {

	//===== FIELDS =====

	/**
	 * A reference to the paint listener of this object.
	 */
	private PaintRequestListener paintListener;

	/**
	 * A reference to the print listener of this object.
	 */
	private PrintRequestListener printListener;

	/**
	 * A reference to the parent object.
	 */
	protected GraphicsView parent;

	/**
	 * A reference to the child object.
	 */
	protected GraphicsView child;

	//===== METHODS =====

	public AbstractGraphicsView() {
		paintListener = null;
		printListener = null;
		parent = null;
		child = null;
	}

	public void setPaintRequestListener(final PaintRequestListener l) {
		paintListener = l;
	}

	public PaintRequestListener getPaintRequestListener() {
		return paintListener;
	}

	public void setPrintRequestListener(final PrintRequestListener l) {
		printListener = l;
	}

	public PrintRequestListener getPrintRequestListener() {
		return printListener;
	}

	public GraphicsView getParentView() {
		return parent;
	}

	public GraphicsView getChildView() {
		return child;
	}

	public void setParentView(final GraphicsView view) {
		parent = view;
		// Links are set in both directions; the check stops the two setters from calling each
		// other forever. The view passed in must not be null.
		if (parent.getChildView() != this) {
			parent.setChildView(this);
		}
	}

	public void setChildView(final GraphicsView child) {
		this.child = child;
		// Same guard as setParentView; the child passed in must not be null.
		if (this.child.getParentView() != this) {
			this.child.setParentView(this);
		}
	}

	public BoundingBox getDrawableBoundingBox() {
		// The drawable bounding box comes from the top of the view chain; only a view with no
		// parent asks its paint listener.
		if (parent != null) {
			return parent.getDrawableBoundingBox();
		} else if (paintListener != null) {
			return paintListener.getDrawableBoundingBox();
		} else {
			System.err.println("AbstractGraphicsView.getDrawableBoundingBox: error: No parent object!");
			return null;
		}
	}

	/**
	 * A protected convenience method to call all of the paint listeners.
	 */
	protected void callPaintListeners() {
		if (paintListener != null) {
			// Only one listener is held; setting another replaces the previous one.
			paintListener.paintRequested(this);
		}
	}

	protected void callPrintListeners() {
		if (printListener != null) {
			printListener.printRequested();
		}
	}
}
