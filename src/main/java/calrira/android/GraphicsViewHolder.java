package calrira.android;

import calrira.graphics.GraphicsView;

/**
 * A class to hold a single GraphicsView object.  This is intended to be used
 * as a mutable object to escape the bounds of an enclosing scope that repeatedly
 * runs a handler with parameters.
 *
 */

public class GraphicsViewHolder {
	/**
	 * Public and mutable so a handler can store the view for later reading.
	 */
	public GraphicsView value;
}
