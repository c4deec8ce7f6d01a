package calrira.graphics;

import calrira.errors.ConformanceException;
import calrira.expr.Environment;
import calrira.numeric.NumericException;
import calrira.units.Unit;
import calrira.units.UnitMath;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Shape;
import java.awt.image.ImageObserver;

/**
 *  An implementation of the RenderingDelegate class to allow rendering text and
 *  graphics in dimension-independent units (as Dimensions instead of pixels or
 *  inches.)
 */
public class GraphicsRenderingDelegate implements RenderingDelegate {
    /**
     *  A SaveStack of clipping rectangles that can be saved and restored in a
     *  stack-like fashion
     */
    private SaveStack<Shape> clipSaveStack;

    /**
     *  The Java Graphics object that is doing the actual drawing.
     */
    private Graphics graphics;

    /**
     *  The GraphicsView in which we are trying to render.
     */
    private AWTGraphicsView view;

    /**
     *  The Environment for any remaining calculations
     */
    private Environment environment;

    /**
     *  Constructs a new RenderingDelegate
     *
     *@param  view         the view in which we are rendering.
     *@param  graphics     the Java AWT Graphics object we are rendering to.
     *@param  environment  the Environment used for calculations
     */
    public GraphicsRenderingDelegate(AWTGraphicsView view, Graphics graphics,
            Environment environment) {
        // The view is queried on every draw call for its bounding box and resolution, so changes
        // to the view's size take effect on the next primitive.
        this.view = view;
        this.environment = environment;
        clipSaveStack = new SaveStack<Shape>(environment);
        setGraphics(graphics);
    }

    /**
     *  Sets the AWT/Java2D Graphics class to use when performing rendering
     *  operations.  This must be set before any rendering.
     *
     *@param  graphics  the AWT Graphics class to use.
     */
    @Override
    public void setGraphics(Graphics graphics) {
        // This may be replaced between renders. Every drawing call uses whichever Graphics was set
        // last.
        this.graphics = graphics;
    }

    /**
     *  Draw a line from (x1,y1) to (x2,y2)
     *
     *@param  x1  the x coordinate of the beginning of the line.
     *@param  y1  the y coordinate of the beginning of the line.
     *@param  x2  the x coordinate of the end of the line.
     *@param  y2  the y coordinate of the end of the line.
     */
    @Override
    public void drawLine(Unit x1, Unit y1, Unit x2, Unit y2) {
        // A null renderer bounding box means the renderer is not built yet. The primitive is then
        // silently skipped instead of failing.
        BoundingBox rBB = view.getRendererBoundingBox();

        if (rBB != null) {
            Unit height = rBB.getHeight();
            Unit width = rBB.getWidth();
            Unit resolution = view.getDeviceResolution();

            try {
                // x values are converted against the renderer width and y values against its
                // height. A NumericException is printed to the environment's output and the line
                // is dropped; it does not propagate.
                int iX1 = Coord.getIntCoord(x1, width, resolution);
                int iY1 = Coord.getIntCoord(y1, height, resolution);
                int iX2 = Coord.getIntCoord(x2, width, resolution);
                int iY2 = Coord.getIntCoord(y2, height, resolution);

                graphics.drawLine(iX1, iY1, iX2, iY2);

            } catch (NumericException ick) {
                environment.outputln("GraphicsRenderingDelegate.drawLine:  NumericException:\n  " + ick);
            }
        }

    }


    /**
     *  Draw a rectangle with corner coordinates (x,y), (x+width, y+height)
     *
     *@param  x       the x coordinate of the upper left of the rectangle.
     *@param  y       the y coordinate of the upper left of the rectangle.
     *@param  width   the width of the rectangle.
     *@param  height  the height of the rectangle.
     *@param  filled  filled if filled
     */
    @Override
    public void drawRectangle(Unit x, Unit y, Unit width, Unit height, boolean filled) {
        BoundingBox rBB = view.getRendererBoundingBox();

        if (rBB != null) {
            Unit rHeight = rBB.getHeight();
            Unit rWidth = rBB.getWidth();
            Unit resolution = view.getDeviceResolution();

            try {
                int iX = Coord.getIntCoord(x, rWidth, resolution);
                int iY = Coord.getIntCoord(y, rHeight, resolution);
                // Sizes go through the same conversion as positions, each against its own axis.
                int iWidth = Coord.getIntCoord(width, rWidth, resolution);
                int iHeight = Coord.getIntCoord(height, rHeight, resolution);

                if (filled) {
                    // In AWT, drawRect outlines an area one pixel wider and taller than fillRect
                    // covers for the same arguments.
                    graphics.fillRect(iX, iY, iWidth, iHeight);
                } else {
                    graphics.drawRect(iX, iY, iWidth, iHeight);
                }

            } catch (NumericException ick) {
                environment.outputln("GraphicsRenderingDelegate.drawRectangle:  NumericException:\n  " + ick);
            }
        }
    }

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
    @Override
    public void drawEllipse(Unit x, Unit y, Unit width, Unit height, boolean filled) {
        BoundingBox rBB = view.getRendererBoundingBox();

        if (rBB != null) {
            Unit rHeight = rBB.getHeight();
            Unit rWidth = rBB.getWidth();
            Unit resolution = view.getDeviceResolution();

            try {
                int iX = Coord.getIntCoord(x, rWidth, resolution);
                int iY = Coord.getIntCoord(y, rHeight, resolution);
                int iWidth = Coord.getIntCoord(width, rWidth, resolution);
                int iHeight = Coord.getIntCoord(height, rHeight, resolution);

                if (filled) {
                    graphics.fillOval(iX, iY, iWidth, iHeight);
                } else {
                    graphics.drawOval(iX, iY, iWidth, iHeight);
                }

            } catch (NumericException ick) {
                environment.outputln("GraphicsRenderingDelegate.drawEllipse:  NumericException:\n  " + ick);
            }
        }
    }


    /**
     *  Draw a polygon or polyline.
     *
     *@param  points  an array of points describing the figure
     *@param  closed  closed if it should be closed (polygon)
     *@param  filled  filled if filled
     */
    @Override
    public void drawPoly(CalriraPointList points, boolean closed, boolean filled) {
        BoundingBox rBB = view.getRendererBoundingBox();

        if (rBB != null) {
            Unit height = rBB.getHeight();
            Unit width = rBB.getWidth();
            Unit resolution = view.getDeviceResolution();

            try {
                // An empty point list gives zero-length arrays, and AWT then draws nothing.
                int numPoints = points.getPointCount();

                int[] xArray = new int[numPoints];
                int[] yArray = new int[numPoints];

                for (int i = 0; i < numPoints; i++) {
                    CalriraPoint aPoint = points.getPoint(i);

                    xArray[i] = Coord.getIntCoord(aPoint.getX(), width, resolution);
                    yArray[i] = Coord.getIntCoord(aPoint.getY(), height, resolution);
                }

                // filled only has an effect when closed is true. An open figure is always drawn as
                // a polyline outline.
                if (closed) {
                    if (filled) {
                        graphics.fillPolygon(xArray, yArray, numPoints);
                    } else {
                        graphics.drawPolygon(xArray, yArray, numPoints);
                    }
                } else {
                    graphics.drawPolyline(xArray, yArray, numPoints);
                }

            } catch (NumericException ick) {
                environment.outputln("GraphicsRenderingDelegate.drawPoly:  NumericException:\n  " + ick);
            }
        }
    }

    /**
     *  Draw a general GeneralPathExpression.  This implementation does not
     *  support general paths and only prints a message.
     *
     *@param  generalPathExpression  a GeneralPathExpression to draw
     *@param  filled                 filled if filled
     */
    @Override
    public void drawGeneralPath(GeneralPathExpression generalPathExpression, boolean filled) {
        // Nothing is drawn. The message is printed on every call.
        environment.outputln("GeneralPath not implemented in this version of Java.");
    }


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
    @Override
    public void drawImage(CalriraImage image, Unit x, Unit y,
                           Unit width, Unit height, IntRectangle sourceRectangle) {

        BoundingBox rBB = view.getRendererBoundingBox();

        if (rBB != null) {
            Unit rheight = rBB.getHeight();
            Unit rwidth = rBB.getWidth();
            Unit resolution = view.getDeviceResolution();

            try {
                // The image is used as the observer only if it implements ImageObserver. Otherwise
                // null is passed, and AWT sends no notifications while the image loads.
                ImageObserver obs = null;
                if (image instanceof ImageObserver)
                    obs = (ImageObserver)image;

                // A getImage result that is not a java.awt.Image throws ClassCastException, which
                // is not caught here.
                Image jimage = (Image) image.getImage();

                if (sourceRectangle == null) {
                    int iX = Coord.getIntCoord(x, rwidth, resolution);
                    int iY = Coord.getIntCoord(y, rheight, resolution);
                    int iWidth = Coord.getIntCoord(width, rwidth, resolution);
                    int iHeight = Coord.getIntCoord(height, rheight, resolution);

                    graphics.drawImage(jimage,
                            iX, iY, iWidth, iHeight,
                            obs);
                } else {
                    // The ten-argument AWT drawImage takes destination corners, not a size. The
                    // far corner is therefore summed in units before conversion; for example, left
                    // 1 inch plus width 2 inches gives a corner at 3 inches. Non-conforming units
                    // throw ConformanceException, which is caught below.
                    Unit destBottomRightX = UnitMath.add(x, width);
                    Unit destBottomRightY = UnitMath.add(y, height);
                    int iX = Coord.getIntCoord(x, rwidth, resolution);
                    int iY = Coord.getIntCoord(y, rheight, resolution);
                    int iDestBottomRightX =
                            Coord.getIntCoord(destBottomRightX, rwidth, resolution);
                    int iDestBottomRightY =
                            Coord.getIntCoord(destBottomRightY, rheight, resolution);

                    // The source rectangle's fields are used as corner coordinates in image
                    // pixels: left, top, right, bottom.
                    graphics.drawImage(jimage,
                            iX, iY, iDestBottomRightX, iDestBottomRightY,
                            sourceRectangle.left, sourceRectangle.top,
                            sourceRectangle.right, sourceRectangle.bottom,
                            obs);

                }
            } catch (NumericException ick) {
                environment.outputln("GraphicsRenderingDelegate.drawImage:  NumericException:\n  " + ick);
            } catch (ConformanceException ick) {
                environment.outputln("GraphicsRenderingDelegate.drawImage:  ConformanceException:\n  " + ick);
            }
        }
    }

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
     *@param  angle            the rotation angle of the text; not used by this
     *      implementation
     */
    @Override
    public void drawText(String s, Unit x, Unit y,
            int horizAlign, int vertAlign, Unit angle) {
        BoundingBox rBB = view.getRendererBoundingBox();

        if (rBB != null) {
            Unit height = rBB.getHeight();
            Unit width = rBB.getWidth();
            Unit resolution = view.getDeviceResolution();

            try {
                int iX = Coord.getIntCoord(x, width, resolution);
                int iY = Coord.getIntCoord(y, height, resolution);

                // The metrics come from the Graphics object's current font, so any font change has
                // to happen before this call to affect alignment.
                FontMetrics metrics = graphics.getFontMetrics();
                int iWidth = metrics.stringWidth(s);
                int iAscent = metrics.getAscent();
                int iDescent = metrics.getDescent();

                // horizAlign 1 puts the left edge at x, 2 puts the right edge at x, and any other
                // value centers the text. For example, a 100-pixel string centered at x=300 starts
                // at 250.
                switch (horizAlign) {
                    case 1:
                        // left edge of the text at x
                        break;
                    case 2:
                        // right edge of the text at x
                        iX = iX - iWidth;
                        break;
                    default:
                        iX = iX - iWidth / 2;
                        break;
                }

                // AWT y grows downward. vertAlign 1 puts the top at y, 2 puts the descender bottom
                // at y, 3 puts the baseline at y, and any other value centers the
                // ascent-to-descent span on y. For example, ascent 12 and descent 4 put the
                // baseline 4 pixels below y. The integer division truncates.
                switch (vertAlign) {
                    case 1:
                        // top of the text at y
                        iY = iY + iAscent;
                        break;
                    case 2:
                        // bottom of the descenders at y
                        iY = iY - iDescent;
                        break;
                    case 3:
                        // baseline at y
                        break;
                    default:
                        iY = iY + (iAscent - iDescent) / 2;
                        break;
                }

                graphics.drawString(s, iX, iY);

            } catch (NumericException ick) {
                environment.outputln("GraphicsRenderingDelegate.drawText:  NumericException:\n  " + ick);
            }
        }
    }

    /**
     * Stroke widths are accepted and ignored, so lines keep the Graphics object's current stroke.
     */
    @Override
    public void setStroke(Unit width) {
        // This implementation does not support stroke widths.
    }

    @Override
    public void setAlpha(double alpha) {
        // This implementation does not support alpha.
    }

    /**
     *  Transform the coordinate system
     *
     *@param  transform         A CoordinateTransformer to use to translate the
     *      old coordinate system to the new one.
     */
    @Override
    public void transform(CoordinateTransformer transform) {
        // The coordinates are left unchanged, so later drawing stays in the untransformed space.
        environment.outputln("GraphicsRenderingDelegate.transform:  This version of Java does not support transforming graphics coordinates.");
    }


    /**
     *  Save the current coordinate scaling transformation.  This does nothing
     *  in this implementation.
     */
    @Override
    public void saveTransform() {
    }

    @Override
    public void restoreTransform() {
    }

    /**
     *  Clip the current clipping area to the rectangle specified
     */
    @Override
    public void clip(ClippableGraphicsExpression boundingShape) {
        // Only rectangles can clip. Any other shape prints a message and leaves the current clip
        // as it was.
        if (boundingShape instanceof RectangleExpression) {
            BoundingBox rBB = view.getRendererBoundingBox();

            if (rBB != null) {
                Unit height = rBB.getHeight();
                Unit width = rBB.getWidth();
                Unit resolution = view.getDeviceResolution();

                try {
                    BoundingBox bBB = boundingShape.getBoundingBox();

                    int iX =
                            Coord.getIntCoord(bBB.getLeft(), width, resolution);
                    int iY =
                            Coord.getIntCoord(bBB.getTop(), height, resolution);
                    int iWidth =
                            Coord.getIntCoord(bBB.getWidth(), width, resolution);
                    int iHeight =
                            Coord.getIntCoord(bBB.getHeight(), height, resolution);

                    graphics.clipRect(iX, iY, iWidth, iHeight);

                } catch (NumericException ick) {
                    environment.outputln("GraphicsRenderingDelegate.clip:  NumericException:\n  " + ick);
                }
            }
        } else {
            environment.outputln("Could not clip to "+boundingShape.getExpressionType());
        }
    }

    /**
     *  Save the current clipping.  The clip must be restored by a call to
     *  restoreClip() once for each time the save operation is called.
     */
    @Override
    public void saveClip() {
        // The current clip is pushed before save() and read back by getTopElement() after
        // restore(). Each saveClip must be matched by exactly one restoreClip. AWT's getClip
        // returns null when no clip is set, and setClip(null) then removes clipping again.
        clipSaveStack.push(graphics.getClip());
        clipSaveStack.save();
    }

    /**
     *  Restore the clipping to what it was when saveClip() was called.
     */
    @Override
    public void restoreClip() {
        clipSaveStack.restore();
        graphics.setClip(clipSaveStack.getTopElement());
    }

    /**
     * Set whether to use antialiasing.  This does nothing in this implementation.
     * @param value true to use anti-aliasing
     */
    @Override
    public void setAntialiased(boolean value) {
    }

    /**
     * Set whether to use text antialiasing.  This does nothing in this implementation.
     * @param value true to use anti-aliased text.
     */
    @Override
    public void setAntialiasedText(boolean value) {
    }
}
