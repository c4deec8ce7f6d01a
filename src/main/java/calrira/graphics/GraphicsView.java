package calrira.graphics;

import calrira.units.Unit;

/**
 *  Provides an abstraction of a graphics view.  This is a 2D view which can
 *  handle GraphicsExpression objects.  This does not construct or manipulate
 *  the GraphicsExpression objects themselves, but simply provides a mechanism
 *  for displaying them.  While it has an interface concept, the interface
 *  itself is kept external to the GraphicsView.  This class presumes the
 *  existence of a Drawable object which can produce graphics expressions
 *  within certain bounds of a Drawable coordinate system.  This view can be
 *  embedded in a component hierarchy of other GraphicsViews.
 *
 *  Note that the origin (0,0) of the coordinates is the lowermost point on the
 *  lefthand side of the screen, with the positive y-direction running up the
 *  lefthand side of the screen, and the positive x-direction to the right.
 *
 * <p>A GraphicsView is referred to in some functions as a "renderer" because
 * its job is to render an abstract GraphicsExpression list into some concrete
 * representation (such as an on-screen window, printed page, or electronic
 * file.)  In this sense, "renderer"
 *  refers solely to a graphics view that can be drawn to, and should not be
 *  confused with an image "rendering engine" which can draw offscreen.  The
 *  base concept here is a view onto some external resource which shows the
 *  result of "rendering" a GraphicsExpression into some concrete representation.
 */
public interface GraphicsView {

    /**
     *  Get the device resolution.  This is the number of pixels per machine
     *  independent dimension.
     *
     *@return    A Unit describing the resolution (such as "1 pixel / inch")
     */
    public Unit getDeviceResolution();

    /**
     *  Set the font to use.
     *
     *@param  fontName  the name of the font
     *@param  style     a style (see java.awt.Font for the values)
     *@param  fontHeight a description of the size of font
     */
    public void setFont(String fontName, int style, Unit fontHeight);

    /**
     *  Get a PaintRequestListener - something that listens and responds to
     *  paint requests on this view.
     *
     *@return    A PaintRequestListener
     */
    public PaintRequestListener getPaintRequestListener();

    /**
     *  Set a PaintRequestListener.  This is the object that responds to
     *  requests for this drawable to redraw its contents.
     *
     *@param  prl  the PaintRequestListener
     */
    public void setPaintRequestListener(PaintRequestListener prl);

    /**
     *  Get a PrintRequestListener - something that listens and responds to
     *  printer requests on this view.
     *
     *@return    A PrintRequestListener
     */
    public PrintRequestListener getPrintRequestListener();

    /**
     *  Set a PrintRequestListener.  This is the object that responds to
     *  requests for this drawable to redraw its contents to be printed.
     *
     *@param  prl  the PrintRequestListener
     */
    public void setPrintRequestListener(PrintRequestListener prl);

    /**
     *  Set the parent GraphicsView, i.e. the GraphicsView which contains
     *  us in the component hierarchy.
     *
     *@param  parent  parent GraphicsView.
     */
    public void setParentView(GraphicsView parent);

    /**
     *  Get the parent GraphicsView which contains this view in a hierarchy.
     *
     *@return   The parent view of this view.
     */
    public GraphicsView getParentView();

    /**
     *  Set the child GraphicsView of this view.
     *
     *@param  view  The child view of this object.
     */
    public void setChildView(GraphicsView view);

    /**
     *  Get the child view of this view.
     *
     *@return    The child view of this view.
     */
    public GraphicsView getChildView();

    /**
     *  Report that the renderer has been resized.
     */
    public void rendererResized();

    /**
     *  Get the bounding box in pixels in which our GraphicsViews draw.  This
     *  may return null if the renderer is not finished being built, so this
     *  could mean that null is returned from a request for the bounding box on
     *  method call with a later nonnull value returned from the same function on
     *  a second call.
     *
     *@return   The current dimension
     */
    public BoundingBox getRendererBoundingBox();

    /**
     *  Get the bounding box in machine independent units in which our
     *  GraphicsExpressions are drawn.  This may be null if there is no
     *  GraphicsExpression or infinite.
     *
     *@return   The current dimension
     */
    public BoundingBox getDrawableBoundingBox();


    /**
     *  Entry point for responding to requests to redraw the drawable in this
     *  view.  For example, this may be called when a window is first
     *  instantiated, or it may be called because a window was resized.
     */
    public void paintRequested();

    /**
     *  Entry point for responding to requests to print the drawable in this
     *  view.
     */
    public void printRequested();

    /**
     *  Report that the Drawable has been modified and will need to redrawn in
     *  the renderer.
     */
    public void drawableModified();

    /**
     *  Set the default background color.
     *
     *@param  color  the CalriraColor to use for the background
     */
    public void setBackgroundColor(CalriraColor color);

    /**
     *  Get the default background color.
     *
     *@return   the CalriraColor currently in use for the background
     */
    public CalriraColor getBackgroundColor();

    /**
     *  Draw a line from (x1,y1) to (x2,y2)
     *
     *@param  x1  the x coordinate of the beginning of the line.
     *@param  y1  the y coordinate of the beginning of the line.
     *@param  x2  the x coordinate of the end of the line.
     *@param  y2  the y coordinate of the end of the line.
     */
    public void drawLine(Unit x1, Unit y1, Unit x2, Unit y2);

    /**
     *  Draw a rectangle with corner coordinates (x,y), (x+width, y+height)
     *
     *@param  x       the x coordinate of the upper left of the rectangle.
     *@param  y       the y coordinate of the upper left of the rectangle.
     *@param  width   the width of the rectangle.
     *@param  height  the height of the rectangle.
     *@param  filled  filled if filled
     */
    public void drawRectangle(Unit x, Unit y, Unit width, Unit height, boolean filled);

    /**
     *  Draw an ellipse with the bounding box described by the corner
     *  coordinates (x,y), (x+width, y+height)
     *
     *@param  x       the x coordinate of the upper left of the rectangle.
     *@param  y       the y coordinate of the upper left of the rectangle.
     *@param  width   the width of the rectangle.
     *@param  height  the height of the rectangle.
     *@param  filled  filled if filled
     */
    public void drawEllipse(Unit x, Unit y, Unit width, Unit height, boolean filled);

    /**
     *  Draw a polygon or polyline.
     *
     *@param  points  an array of points describing the figure
     *@param  closed  closed if it should be closed (polygon)
     *@param  filled  filled if filled
     */
    public void drawPoly(CalriraPointList points, boolean closed, boolean filled);

    /**
     *  Draw a general GeneralPathExpression.
     *
     *@param  generalPathExpression  a GeneralPathExpression to draw
     *@param  filled                 filled if filled
     */
    public void drawGeneralPath(GeneralPathExpression generalPathExpression, boolean filled);

    /**
     *  Draw the image described by the CalriraImage into the rectangle
     *  specified by the origin, width, and height given.
     *
     *@param  image     the image to draw.
     *@param  x                  The x coordinate of the left edge of the
     *      destination rectangle.
     *@param  y                  The y coordinate of the top edge of the
     *      destination rectangle.
     *@param  width     the width of the destination rectangle.
     *@param  height    the height of the destination rectangle.
     *@param  sourceRectangle    An IntRectangle specifying the rectangle to grab
     *      from within the image.  If null, the entire image will be used.
     */
    public void drawImage(CalriraImage image, Unit x, Unit y,
                           Unit width, Unit height, IntRectangle sourceRectangle);


    /**
     *  Draws text to the renderer device.  (x,y) specifies the position (left
     *  or middle or right depending on horiz align value) and alignment in the
     *  descent baseline.
     *
     *@param  s                the java.lang.String to render.
     *@param  x                the x coordinate of the text anchor point.
     *@param  y                the y coordinate of the text anchor point.
     *@param  horizAlign       the horizontal alignment to use
     *@param  vertAlign        the vertical alignment to use
     *@param  angle            the angle along which the text will be drawn with
     *      respect to the positive X axis, or null for unrotated text
     */
    public void drawText(String s, Unit x, Unit y,
                          int horizAlign, int vertAlign,
                          Unit angle);


    /**
     *  Set the stroke width value -- the scaling to use on the lines when
     *  stroking outlines.
     *
     *@param  strokeWidth  the stroke value expressed as a Unit of length.
     */
    public void setStroke(Unit strokeWidth);


    /**
     *  Get the current fill and draw color for this renderer.
     *
     *@return   the color to use for future drawing operations.
     */
    public CalriraColor getColor();

    /**
     *  Set the current fill and draw color for this renderer.
     *
     *@param  color     the color to use for future drawing operations.
     */
    public void setColor(CalriraColor color);

    /**
     *  Transform the coordinate system
     *
     *@param  transform         A CoordinateTransformer to use to translate the
     *      old coordinate system to the new one.
     */
    public void transform(CoordinateTransformer transform);

    /**
     *  Save the current coordinate scaling transformation and restore it with a
     *  call to restoreTransform().  Transformations are saved and restored in
     *  a stack-like fashion.  Each save must be followed in some time in the
     *  future by exactly one restore.
     */
    public void saveTransform();

    /**
     * This returns to the transformation in effect at the most recent unmatched saveTransform().
     * Calls must pair one-to-one with saveTransform(), in stack order.
     */
    public void restoreTransform();


    /**
     *  Clip the current clipping area to the shape specified by the given
     *  ClippableGraphicsExpression
     */
    public void clip(ClippableGraphicsExpression boundingShape);

    /**
     *  Save the current clipping.  The clip must be restored by a call to
     *  restoreClip() once for each time the save operation is called.
     */
    public void saveClip();

    /**
     *  Restore the clipping to what it was when saveClip() was called.
     */
    public void restoreClip();


    /**
     *  Set the alpha value to use for future elements drawn onto the view.
     *
     *@param  newAlpha                        the new alpha value to set
     */
    public void setAlpha(double newAlpha);

    /**
     * This turns antialiasing of shapes on or off for later drawing. Implementations may ignore
     * it, as GraphicsRenderingDelegate does.
     */
    public void setAntialiased(boolean value);
    /**
     * This turns antialiasing of text on or off, independently of shape antialiasing.
     * Implementations may ignore it.
     */
    public void setAntialiasedText(boolean value);
}
