package calrira.graphics;

import calrira.units.Unit;

import java.awt.Graphics;

/**
 * This interface handles the actual drawing of graphics primitives onto a
 * graphics context.
 */
public interface RenderingDelegate {
  /**
   * Saves the transform of the current graphics context.
   */
  void saveTransform();

  /**
   * Restores the transform of the current graphics context.
   */
  void restoreTransform();

  /**
   * Saves the clip of the current graphics context.
   */
  void saveClip();

  /**
   * Restores the clip of the current graphics context.
   */
  void restoreClip();

  /**
   * Transforms this graphics state by the specified transform.  This is
   * applied to all future operations on the graphics context.
   *
   * @param transform the transform to transform the graphics state
   */
  void transform(CoordinateTransformer transform);

  /**
   * Sets the stroke to a line of the specified width.
   *
   * @param width the width of the stroke
   */
  void setStroke(Unit width);

  /**
   * Sets whether or not to be antialiased.
   *
   * @param antialiased true to turn on antialiasing
   */
  void setAntialiased(boolean antialiased);

  /**
   * Sets whether or not to be antialiased for text.
   *
   * @param antialiased true to turn on antialiasing for text
   */
  void setAntialiasedText(boolean antialiased);

  /**
   * Sets the alpha for all future draw operations.
   * @param alpha the alpha for all future draw operations
   */
  void setAlpha(double alpha);

  /**
   * Draws a rectangle with top-left corner (x, y), width width, and height
   * height in the current color and line style.
   *
   * @param x the x coordinate for the left side
   * @param y the y coordinate for the top
   * @param width the width of the rectangle
   * @param height the height of the rectangle
   * @param filled if true, the rectangle is filled with the current color;
   * otherwise,
   * only the outline is drawn, using the current color and line style
   */
  void drawRectangle(Unit x, Unit y, Unit width, Unit height,
		     boolean filled);

  /**
   * Draws an ellipse within the rectangle at (x, y) with width width and
   * height height in the current color and line style.
   *
   * @param x the x coordinate
   * @param y the y coordinate
   * @param width the width of the ellipse
   * @param height the height of the ellipse
   * @param filled if true, the ellipse is filled with the current color;
   * otherwise,
   * only the outline is drawn, using the current color and line style
   */
  void drawEllipse(Unit x, Unit y,
		   Unit width, Unit height, boolean filled);

  /**
   * Draws a polygon or polyline.  If filled is false, only the outline is
   * drawn, using the current color and line style.  A list of the x,y points
   * is passed as a CalriraPointList.
   *
   * @param polyPoints is the point list to draw
   * @param closed true if the endpoint and startpoint should be connected.
   * @param filled if true, the polygon is filled with the current color;
   * otherwise, only the outline is drawn
   */
  void drawPoly(CalriraPointList polyPoints, boolean closed, boolean filled);


  /**
   * Clips all future drawing to the interior of the specified clipping region.
   * @param clippingRegion the region to clip the graphics to
   */
  void clip(ClippableGraphicsExpression clippingRegion);

  /**
   * Draws a string of text next to the specified x, y coordinate.
   *
   * @param text the text to draw
   * @param x the x coordinate to draw the text next to
   * @param y the y coordinate to draw the text next to
   * @param horizontalAlign the horizontal alignment with respect to the x, y
   * coordinate specified
   * @param verticalAlign the vertical alignment with respect to the x, y
   * coordinate specified
   * @param rot the rotation of the text with respect to the x, y coordinate
   * specified
   */
  void drawText(String text, Unit x, Unit y, int horizontalAlign,
		int verticalAlign, Unit rot);

  /**
   * Draws the image given into a rectangle at (x, y), scaled to the size
   * specified by width and height.  Portions of the image, as specified by
   * {@code sourceRect}, are drawn.
   *
   * @param img the image to draw
   * @param x the x coordinate to draw the image at
   * @param y the y coordinate to draw the image at
   * @param width the width of the image to draw
   * @param height the height of the image to draw
   * @param sourceRect the rectangular region in the image to draw
   */
  void drawImage(CalriraImage img, Unit x, Unit y, Unit width, Unit height, IntRectangle sourceRect);

  /**
   * Draws a general path object.
   *
   * @param path the path to draw
   * @param filled true if the path should be filled
   */
  void drawGeneralPath(GeneralPathExpression path, boolean filled);

  /**
   * Draws a straight segment from (x1, y1) to (x2, y2) in the current color, using the stroke set
   * by setStroke.
   */
  void drawLine(Unit x1, Unit y1, Unit x2, Unit y2);

  /**
   * Sets the AWT Graphics context that later transform, clip, save, restore and draw calls act on.
   * It must be set before any of those calls is made.
   */
  void setGraphics(Graphics g);
}
