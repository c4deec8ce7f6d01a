/*
 * Draws graphics primitives onto a Java 2D Graphics2D for an AWT graphics view. Each draw method
 * reads the view's renderer bounding box and device resolution and converts its Unit coordinates
 * to device numbers with Coord. It then draws or fills the resulting Java 2D shape. When the view
 * has no bounding box, each draw method draws nothing. Numeric and conformance failures are mostly
 * reported through the Environment's output instead of being thrown. Transforms and clips are
 * saved and restored through two SaveStacks, and toShape turns supported expressions into
 * device-space shapes for clipping.
 */
package calrira.graphics;

import calrira.errors.ConformanceException;
import calrira.errors.NotRealException;
import calrira.expr.Environment;
import calrira.expr.GraphicsExpression;
import calrira.numeric.Numeric;
import calrira.numeric.NumericException;
import calrira.units.Unit;
import calrira.units.UnitMath;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.ImageObserver;

/**
 * Provides a {@link RenderingDelegate} to a Java 2D {@link 
 * Graphics2D}.
 */
public class Graphics2DRenderingDelegate implements RenderingDelegate {
    /**
     * Java 2D target for every drawing and state call; it is replaced only through setGraphics.
     */
    private Graphics2D g;
    /**
     * Supplies the bounding box and device resolution, read afresh on each call, so a change in
     * the view takes effect on the next draw.
     */
    private AWTGraphicsView awtgv;

    // We'll keep some single objects for efficiency.
    private Line2D.Double line;
    private Rectangle2D.Double rect;
    private Ellipse2D.Double ellipse;

    /**
     * Transforms captured by saveTransform and reinstated by restoreTransform.
     */
    private SaveStack<AffineTransform>  transformSaveStack;
    /**
     * Clips captured by saveClip and reinstated by restoreClip.
     */
    private SaveStack<Shape>  clipSaveStack;

	/**
	 * Receives every warning printed here; it is also handed to both SaveStacks and used to look
	 * up the radian unit for text rotation.
	 */
	private Environment env;
    
    /**
     * setGraphics runs last, so the rendering hints are installed on the Graphics passed in.
     */
    public Graphics2DRenderingDelegate(AWTGraphicsView awtgv, Graphics g, Environment env) {
        this.awtgv = awtgv;
        line = new Line2D.Double();
        rect = new Rectangle2D.Double();
        ellipse = new Ellipse2D.Double();
        transformSaveStack = new SaveStack<AffineTransform>(env);
        clipSaveStack = new SaveStack<Shape>(env);
		this.env = env;
        setGraphics(g);
    }

    /**
     * Sets the graphics object for this rendering delegate.
     */
	public void setGraphics(Graphics g) {
        // The cast requires a Graphics2D; any other Graphics throws ClassCastException. Each call
        // reinstalls all four hints, which overrides earlier setAntialiased or setAntialiasedText
        // choices.
        this.g = (Graphics2D) g;
        
        // Set up nice rendering hints.
        this.g.setRenderingHint(RenderingHints.KEY_RENDERING,
            RenderingHints.VALUE_RENDER_QUALITY);
        this.g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_ON);
        this.g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
            RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        // Pure stroke control keeps strokes at their exact sub-pixel positions, which suits the
        // fractional coordinates computed below.
        this.g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,
            RenderingHints.VALUE_STROKE_PURE);            
    }

    
    // Implemented methods of RenderingDelegate
    
    public void drawLine(Unit x1, Unit y1, Unit x2, Unit y2)
    {
        // A null box means there is no extent to measure coordinates against, so the line is
        // silently skipped.
        BoundingBox bb = awtgv.getRendererBoundingBox();
        
        if (bb != null)
        {
            // In every Coord call below, x values are converted against the box width and y values
            // against the box height.
            Unit h = bb.getHeight();
            Unit w = bb.getWidth();
            Unit res = awtgv.getDeviceResolution();
            
            try
            {
            	// The one shared Line2D is mutated and then drawn, so the lock keeps another
            	// thread from resetting it between setLine and draw.
            	synchronized (line)
            	{
	                line.setLine(Coord.getDoubleCoord(x1, w, res),
	                    Coord.getDoubleCoord(y1, h, res),
	                    Coord.getDoubleCoord(x2, w, res),
	                    Coord.getDoubleCoord(y2, h, res)
	                    );
	                g.draw(line);
            	}
            }
            catch (NumericException e)
            {
                // On failure the line is not drawn and drawing continues with later calls.
                env.outputln("Graphics2DRenderingDelegate.drawLine:  "
                	+ "NumericException:\n  " + e);
            }
        }
    }

    
    /**
     * Width and height are extents converted against the same box dimensions as x and y, so the
     * rectangle spans x to x plus width. filled selects fill over an outline in the current
     * stroke.
     */
    public void drawRectangle(Unit x, Unit y, Unit width, Unit height,
        boolean filled)
    {
        BoundingBox bb = awtgv.getRendererBoundingBox();
        
        if (bb != null)
        {
            Unit h = bb.getHeight();
            Unit w = bb.getWidth();
            Unit res = awtgv.getDeviceResolution();
            
            try
            {
            	// The lock guards the shared rectangle for the same reason as the line.
            	synchronized (rect)
            	{                
	                rect.setRect(Coord.getDoubleCoord(x, w, res),
	                    Coord.getDoubleCoord(y, h, res),
	                    Coord.getDoubleCoord(width, w, res),
	                    Coord.getDoubleCoord(height, h, res)
	                    );
	                
	                if (filled)
	                {
	                    g.fill(rect);
	                }
	                else
	                {                
	                    g.draw(rect);
	                }
            	}
            }
            catch (NumericException e)
            {
                env.outputln("Graphics2DRenderingDelegate.drawRectangle:  "
                	+ "NumericException:\n  " + e);
            }
        }
    }


    /**
     * The ellipse is inscribed in the frame given by its upper-left corner, width and height,
     * converted the same way as a rectangle.
     */
    public void drawEllipse(Unit x, Unit y, Unit width, Unit height,
        boolean filled)
    {
        BoundingBox bb = awtgv.getRendererBoundingBox();
        
        if (bb != null)
        {
            Unit h = bb.getHeight();
            Unit w = bb.getWidth();
            Unit res = awtgv.getDeviceResolution();
            
            try
            {
            	synchronized (ellipse)
            	{
	                ellipse.setFrame(Coord.getDoubleCoord(x, w, res),
	                    Coord.getDoubleCoord(y, h, res),
	                    Coord.getDoubleCoord(width, w, res),
	                    Coord.getDoubleCoord(height, h, res)
	                    );
	                
	                if (filled)
	                {
	                    g.fill(ellipse);
	                }
	                else
	                {                
	                    g.draw(ellipse);
	                }
            	}
            }
            catch (NumericException e)
            {
                env.outputln("Graphics2DRenderingDelegate.drawEllipse:  "
                	+ "NumericException:\n  " + e);
            }
        }
    }

    
    /**
     * A null path means no box, fewer than two points, or a numeric failure, and nothing is drawn.
     */
    public void drawPoly(CalriraPointList points, boolean closed, boolean filled)
    {
        GeneralPath gp = makeJavaPoly(points, closed);
        
        if (gp != null)
        {
            if (filled)
            {
                g.fill(gp);
            }
            else
            {
                g.draw(gp);
            }
        }
    }
    
    
    /**
     * Builds the polygon with float coordinates under the even-odd rule, so areas where edges
     * cross an odd number of times are inside. Returns null on any failure.
     */
    private GeneralPath makeJavaPoly(CalriraPointList points, boolean closed)
    {
        GeneralPath poly  = null;
        BoundingBox bb = awtgv.getRendererBoundingBox();
        
        if (bb != null)
        {
            Unit h = bb.getHeight();
            Unit w = bb.getWidth();
            Unit res = awtgv.getDeviceResolution();

            try
            {
                int numPoints = points.getPointCount();
                // Fewer than two points yields null. With three points and closed set, the path
                // moves to point 0, lines to points 1 and 2, and closePath adds the edge back to
                // point 0.
                if (numPoints > 1)
                {
                    // Only handed out once complete; a failure leaves null.
                    GeneralPath newPoly = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
                    CalriraPoint p = points.getPoint(0);
                    newPoly.moveTo(
                        Coord.getFloatCoord(p.getX(), w, res),
                        Coord.getFloatCoord(p.getY(), h, res));
                    for (int i = 1; i < numPoints; i++)
                    {
                        p = points.getPoint(i);
                        newPoly.lineTo(
                            Coord.getFloatCoord(p.getX(), w, res),
                            Coord.getFloatCoord(p.getY(), h, res));
                    }
                    
                    if (closed)
                    {
                        newPoly.closePath();
                    }
                    poly = newPoly;
                }
            }
            catch (NumericException e)
            {
                // The message names drawPoly even when toShape called this method.
                env.outputln("Graphics2DRenderingDelegate.drawPoly:  "
                	+ "NumericException:\n  " + e);
            }
        }

        return poly;
    }
    

    /**
     * Fills or outlines the converted path. Nothing is drawn when conversion returns null.
     */
    public void drawGeneralPath(GeneralPathExpression gpe, boolean filled)
    {
        GeneralPath gp = makeJavaGeneralPath(gpe);
        
        if (gp != null)
        {
            if (filled)
            {
                g.fill(gp);
            }
            else
            {
                g.draw(gp);
            }
        }
    }
    
    
    /**
     * Converts each segment of the expression in order into one Java 2D path. Any NumericException
     * or ConformanceException abandons the whole path and yields null.
     */
    private GeneralPath makeJavaGeneralPath(GeneralPathExpression gpe)
    {
        BoundingBox bb = awtgv.getRendererBoundingBox();
        
        if (bb != null)
        {
            Unit h = bb.getHeight();
            Unit w = bb.getWidth();
            Unit res = awtgv.getDeviceResolution();

            try
            {
                int numSegments = gpe.getSegmentCount();
                GeneralPath gp = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
                
                for (int i = 0; i < numSegments; i++)
                {
                    PathSegment seg = gpe.getSegment(i);
                    // The segment type string selects which Java 2D call receives its points.
                    String type = seg.getSegmentType();
                    CalriraPoint p;
                    
                    if (type == "line")
                    {
                        p = seg.getPoint(0);
                        // lineTo, quadTo and curveTo throw IllegalPathStateException on an empty
                        // GeneralPath, so a moveTo or an appended shape must come first.
                        gp.lineTo(
                            Coord.getFloatCoord(p.getX(), w, res),
                            Coord.getFloatCoord(p.getY(), h, res));                        
                    }
                    else if (type == "moveTo")
                    {
                        p = seg.getPoint(0);
                        gp.moveTo(
                            Coord.getFloatCoord(p.getX(), w, res),
                            Coord.getFloatCoord(p.getY(), h, res));
                    }
                    else if (type == "quadratic")
                    {
                        // Point 0 is the control point and point 1 the end point of the quadratic
                        // curve.
                        CalriraPoint cp = seg.getPoint(0);
                        CalriraPoint ep = seg.getPoint(1);
                        gp.quadTo(
                            Coord.getFloatCoord(cp.getX(), w, res),
                            Coord.getFloatCoord(cp.getY(), h, res),
                            Coord.getFloatCoord(ep.getX(), w, res),
                            Coord.getFloatCoord(ep.getY(), h, res));
                    }
                    else if (type == "cubic")
                    {
                        // Points 0 and 1 are the two control points and point 2 is the end point.
                        CalriraPoint cp1 = seg.getPoint(0);
                        CalriraPoint cp2 = seg.getPoint(1);
                        CalriraPoint ep = seg.getPoint(2);
                        gp.curveTo(
                            Coord.getFloatCoord(cp1.getX(), w, res),
                            Coord.getFloatCoord(cp1.getY(), h, res),
                            Coord.getFloatCoord(cp2.getX(), w, res),
                            Coord.getFloatCoord(cp2.getY(), h, res),
                            Coord.getFloatCoord(ep.getX(), w, res),
                            Coord.getFloatCoord(ep.getY(), h, res)
                            );
                    }
                    else if (type == "ellipse")
                    {
                        // The two points are opposite corners of the framing rectangle. For
                        // corners (1,1) and (4,3), the frame is 3 wide and 2 high.
                        CalriraPoint p1 = seg.getPoint(0);
                        CalriraPoint p2 = seg.getPoint(1);
                        Unit xDiff = UnitMath.subtract(p2.getX(), p1.getX());
                        Unit yDiff = UnitMath.subtract(p2.getY(), p1.getY());

                        Ellipse2D.Double ellipse = new Ellipse2D.Double(
                            Coord.getDoubleCoord(p1.getX(), w, res),
                            Coord.getDoubleCoord(p1.getY(), h, res),
                            Coord.getDoubleCoord(xDiff, w, res),
                            Coord.getDoubleCoord(yDiff, h, res)
                            );
                        // Appending with connect false makes the ellipse its own subpath, not
                        // joined to the current point.
                        gp.append(ellipse, false);
                    }
                    else if (type == "ellipticalArc")
                    {
                        // Only points 2 and 3 are used here, as opposite corners of the arc's
                        // frame. The start and extent angles come from the segment's ArcData.
                        CalriraPoint p1 = seg.getPoint(2);
                        CalriraPoint p2 = seg.getPoint(3);
                        Unit xCord = p1.getX();
                        Unit yCord = p1.getY();
                        Unit xDiff = UnitMath.subtract(p2.getX(), xCord);
                        Unit yDiff = UnitMath.subtract(p2.getY(), yCord);

                        EllipticalArcPathSegment.ArcData ad =
                            (EllipticalArcPathSegment.ArcData)
                                seg.getExtraData();
                        
                        Rectangle2D.Double rect = new Rectangle2D.Double(
                            Coord.getDoubleCoord(xCord, w, res),
                            Coord.getDoubleCoord(yCord, h, res),
                            Coord.getDoubleCoord(xDiff, w, res),
                            Coord.getDoubleCoord(yDiff, h, res)
                            );

                        // ArcData angles are converted from radians to the degrees Arc2D expects,
                        // so an extent of pi/2 becomes 90. OPEN leaves the arc's ends unjoined.
                        Arc2D.Double arc = new Arc2D.Double(rect,
                            Math.toDegrees(ad.startAngle),
                            Math.toDegrees(ad.angularExtent),
                            Arc2D.OPEN);
                        // Appending with connect true joins the arc to the current point with a
                        // straight line instead of starting a new subpath.
                        gp.append(arc, true);
                    }
                    else if (type == "close")
                    {
                        gp.closePath();
                    }
					else
					{
	                    // An unrecognized segment is reported and skipped, and the remaining
	                    // segments are still added.
	                    env.outputln("Graphics2DRenderingDelegate:  "
	                    	+ "unhandled segment type " + type);						
					}
                }

                // The path is handed out only after every segment has converted.
                return gp;
            }
            catch (NumericException e)
            {
                env.outputln("Graphics2DRenderingDelegate.drawGeneralPath:  "
                	+ "NumericException:\n  " + e);
            }
            catch (ConformanceException e)
            {
                env.outputln("Graphics2DRenderingDelegate.drawGeneralPath:"
                	+ " ConformanceException:\n  " + e);
            }
        }

        // Reached when there is no box or a conversion failed.
        return null;
    }


    /**
     * Draws the image scaled into the given rectangle, optionally taking only the part of the
     * source named by sourceRect.
     */
    public void drawImage(CalriraImage im, Unit x, Unit y, Unit width,
        Unit height, IntRectangle sourceRect)
    {
        BoundingBox bb = awtgv.getRendererBoundingBox();
        
        if (bb != null)
        {
            Unit h = bb.getHeight();
            Unit w = bb.getWidth();
            Unit res = awtgv.getDeviceResolution();

            try
            {
                ImageObserver obs = null;
                // The image serves as its own observer only when it implements ImageObserver.
                // Otherwise null is passed and no update notifications are delivered.
                if (im instanceof ImageObserver)
                    obs = (ImageObserver) im;
                // Without sourceRect, the whole image is scaled to the destination width and
                // height.
                if (sourceRect == null)
                {
                    g.drawImage((Image)im.getImage(),
                        Coord.getIntCoord(x, w, res),
                        Coord.getIntCoord(y, h, res),
                        Coord.getIntCoord(width, w, res),
                        Coord.getIntCoord(height, h, res),
                        obs
                        );
                }
                else
                {
                    // The source-rectangle form of drawImage takes destination corners, not a
                    // size, so the far corner is x plus width. For x 10 and width 30, bx is 40,
                    // added in Units before conversion.
                    Unit bx = UnitMath.add(x, width);
                    Unit by = UnitMath.add(y, height);
                    g.drawImage((Image)im.getImage(),
                        Coord.getIntCoord(x, w, res),
                        Coord.getIntCoord(y, h, res),
                        Coord.getIntCoord(bx, w, res),
                        Coord.getIntCoord(by, h, res),
                        sourceRect.left,
                        sourceRect.top,
                        sourceRect.right,
                        sourceRect.bottom,
                        obs
                        );
                }
            }
            catch (NumericException e)
            {
                env.outputln("Graphics2DRenderingDelegate.drawImage:  "
                    + "NumericException:\n  " + e);
            }
            catch (ConformanceException e)
            {
                env.outputln("Graphics2DRenderingDelegate.drawImage:  "
                    + "ConformanceException:\n  " + e);
            }
        }
    }


    /**
     * Draws the specified text at the specified location, optionally
     * rotated about that location.
     * 
     * @param text  The string to draw.
     * @param x   x value relative to reference corner
     * @param y   y value relative to reference corner
     * @param hRef Horizontal alignment: 1 left, 2 right, anything else
     * centered.
     * @param vRef Vertical alignment: 1 top, 2 bottom, 3 baseline, anything
     * else centered.
     * @param angle The angle along which the text will be drawn with respect
     * to the positive X axis, or null for unrotated text.
     */
    public void drawText(String text, Unit x, Unit y, int hRef, int vRef,
        Unit angle)
    {
        // With no box, the text is not drawn and no message is printed.
        BoundingBox bb = awtgv.getRendererBoundingBox();
        
        if (bb == null)
        {
            return;
        }

        Unit h = bb.getHeight();
        Unit w = bb.getWidth();
        Unit res = awtgv.getDeviceResolution();

        try
        {
            // Determine coordinates for text origin for unrotated text.
            float xf = Coord.getFloatCoord(x, w, res);
            float yf = Coord.getFloatCoord(y, h, res);

            // Metrics come from the current font, so alignment is measured in the same unrotated
            // space where drawString places the text.
            FontMetrics fontMetrics = g.getFontMetrics();
            float textWidth = fontMetrics.stringWidth(text);
            float ascent = fontMetrics.getAscent();
            float descent = fontMetrics.getDescent();

            float xCenter;
            // For xf 100 and a text width of 40, left gives 100, right gives 60 and the default
            // centering gives 80.
            switch (hRef)
            {
                case 1:
                    xCenter = xf;
                    break;
                case 2:
                    xCenter = xf - textWidth;
                    break;
                default:
                    xCenter = xf - textWidth / 2.0f;
                    break;
            }

            float yCenter = 0;
            // For yf 50, ascent 12 and descent 4, top gives 62, bottom gives 46, baseline gives 50
            // and the default gives 54.
            switch (vRef)
            {
                case 1:
                    yCenter = yf + ascent;
                    break;
                case 2:
                    yCenter = yf - descent;
                    break;
                case 3:
                    yCenter = yf;
                    break;
                    default:
                    // Centering places the baseline at yf plus half of ascent minus descent. The
                    // glyph box then runs from 42 to 58 in the example, with its middle at yf.
                    yCenter = ((ascent - descent) / 2) + yf;
                    break;
            }

            if (angle == null)
            {
                // Rotation angle of text was null -- just draw at
                // standard location.
                g.drawString(text, xCenter, yCenter);
            }
            else
            {
                // Rotate text along specified axis.

                double theta;
                try
                {
                    // Dividing by the radian unit leaves a plain number of radians. An angle of
                    // another dimension raises ConformanceException.
                    Numeric angleUnit = UnitMath.divideConformal(angle,
                    	GraphicsUtils.getRadian(env));
                    // Java 2D's default y axis points down, so negating makes a positive angle
                    // turn the text counterclockwise on screen.
                    theta = - angleUnit.doubleValue();
                }
                catch (ConformanceException e)
                {
                    // In this case, angle was not conformal with radians.
                    // Print a warning and set angle to 0.

                    env.outputln(
                        "Graphics2DRenderingDelegate.drawText: "
                        + "Angle does not have dimensions of angle.");
                    theta = 0.0;
                }
                catch (NumericException e)
                {
                    // Print a warning and set angle to 0.

                    env.outputln(
                        "Graphics2DRenderingDelegate.drawText: "
                        + "Numeric exception:\n  " + e);
                    theta = 0.0;
                }

                // Angles within 1e-10 radians of zero, including the fallback 0 after a failure,
                // skip the transform altogether.
                if (Math.abs(theta) < 1.0e-10)
                {
                    // Angle is zero -- use standard drawing method with
                    // accurate alignment.
                    g.drawString(text, xCenter, yCenter);
                }
                else
                {
                    // Angle is nonzero -- rotate the graphics about the
                    // reference point and draw the text.

                    AffineTransform oldMatrix = g.getTransform();
                    AffineTransform matrix;

                    // The rotation pivots on the unaligned reference point (xf, yf), so the
                    // alignment offsets turn with the text.
                    matrix = AffineTransform.getRotateInstance(theta, xf, yf);

                    try
                    {
                        g.transform(matrix);
                        // The finally block restores the previous transform even if drawString
                        // throws, so later drawing is not left rotated.
                        g.drawString(text, xCenter, yCenter);
                    }
                    finally
                    {
						// Set the graphics back to its original state.
						g.setTransform(oldMatrix);
                    }
                }
            }
        }
        catch (NumericException e)
        {
            env.outputln("Graphics2DRenderingDelegate.drawText:  "
                + "NumericException:\n  " + e);
        }
    }
    

    /**
     * Turns a thickness in Units into a device-width BasicStroke used by later draw calls. With no
     * box, the current stroke is kept.
     */
    public void setStroke(Unit strokeThickness)
    {
        BoundingBox bb = awtgv.getRendererBoundingBox();
        
        if (bb != null)
        {
            // A thickness conformal with the box height is measured against the height; any other
            // thickness is measured against the width.
            Unit h = bb.getHeight();

            // Allow stroke variable to represent either x- or y-unit, depending on
            // what dimensions it has.
            if (!UnitMath.areConformal(h, strokeThickness))
                h = bb.getWidth();

            Unit res = awtgv.getDeviceResolution();

            try
            {
                double width = Coord.getDoubleCoord(strokeThickness, h, res);
                if (g != null)
                {
                    // BasicStroke rejects a negative width with IllegalArgumentException. Butt
                    // caps end lines exactly at their endpoints, and miter joins give sharp
                    // corners.
                    g.setStroke(new BasicStroke((float) width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
                }
            }
            catch (NumericException e)
            {
                env.outputln("Graphics2DRenderingDelegate.setStroke:  "
                	+ "NumericException:\n  " + e);
            }
        }        
    }
    
    
    /**
     * Sets the source-over opacity used by later drawing.
     */
    public void setAlpha(double alpha)
    {
    	// Create a composite object for the alpha value.  Opaque 
    	// alphas use the shared src-over instance; all others get a
    	// src-over composite with that alpha.
    	AlphaComposite ac;
    	
    	// Only exactly 1.0 takes the shared instance; a value such as 0.9999 goes to getInstance.
    	if (alpha == 1.0)
    	{
    		ac = AlphaComposite.SrcOver;
    	}
    	else
    	{
    		// getInstance throws IllegalArgumentException for alpha outside 0.0 to 1.0.
    		ac = AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
    			(float) alpha);
    	}
    	
    	g.setComposite(ac);
    }
    
    
    public void transform(CoordinateTransformer xformer)
    {
        try
        {
            // The coefficient array is taken at device resolution, and the AffineTransform
            // constructor reads 4 or 6 entries from it in m00, m10, m01, m11, m02, m12 order.
            AffineTransform at = new AffineTransform(
                xformer.getCoefficientsDouble(
                    awtgv.getDeviceResolution()
                    )
                );
            // Graphics2D.transform composes the new matrix so it applies to coordinates before the
            // existing transform.
            g.transform(at);
        }
        catch (NotRealException e)
        {
            env.outputln("Graphics2DRenderingDelegate.transform:  "
            	+ "transformation matrix was not real-valued!");
            // The transformer is printed as well, and the current transform is left unchanged.
            env.outputln("  Transformer was:\n" + xformer.toString(env));
        }
        catch (NumericException e)
        {
            env.outputln("Graphics2DRenderingDelegate.transform:  "
            	+ "numeric exception:\n  " + e);
            env.outputln("  Transformer was:\n" + xformer.toString(env));
        }
    }
    

    /**
     * The current transform is pushed before save is called; restoreTransform depends on this
     * order.
     */
    public void saveTransform()
    {
        transformSaveStack.push(g.getTransform());
        transformSaveStack.save();
    }
    

    /**
     * Call restore first, then read the top element, which is the transform the graphics gets
     * back.
     */
    public void restoreTransform()
    {
        transformSaveStack.restore();
        // An unmatched restore leaves no saved transform; the current one is kept.
        if (!transformSaveStack.isEmpty())
        {
            g.setTransform(transformSaveStack.getTopElement());
        }
    }
    

    /**
     * Graphics2D.clip intersects with the current clip, so it can only shrink the drawable area.
     * Use saveClip and restoreClip around it to widen the area again.
     */
    public void clip(ClippableGraphicsExpression e)
    {
        Shape s = toShape(e);
        if (s != null)
        {
            g.clip(s);
        }
        else
        {
            env.outputln("Could not clip to "+e.getExpressionType());
        }
    }


    public void saveClip()
    {
        // getClip may return null, meaning no clip, and that value is stored as it is.
        clipSaveStack.push(g.getClip());
        clipSaveStack.save();
    }
    

    public void restoreClip()
    {
        clipSaveStack.restore();
        // A null top element clears the clip, because setClip(null) removes clipping.
        g.setClip(clipSaveStack.getTopElement());
    }
    
    
    /**
     * Converts a GraphicsExpression to an AWT shape.  If the object is
     * not clippable, returns null.
     * 
     * This function respects device resolution.  That is, it will 
     * return a shape in device-coordinates.
     */
    public Shape toShape(GraphicsExpression e)
    {
        try {
            // With no box, null is returned without a message.
            BoundingBox bb = awtgv.getRendererBoundingBox();
            if (bb == null)
            {
                return null;
            }
            Unit h = bb.getHeight();
            Unit w = bb.getWidth();
            Unit res = awtgv.getDeviceResolution();
            // Rectangles and ellipses are built from their drawable's bounding box, not from their
            // own parameters.
            BoundingBox boundsUnit = e.getDrawable().getBoundingBox();
            
            // Now evaluate object according to its type.
            if (e instanceof RectangleExpression)
            {
                Shape ret = new Rectangle2D.Double(
                    Coord.getDoubleCoord(boundsUnit.getLeft(), w, res),
                    Coord.getDoubleCoord(boundsUnit.getTop(), h, res),
                    Coord.getDoubleCoord(boundsUnit.getWidth(), w, res),
                    Coord.getDoubleCoord(boundsUnit.getHeight(), h, res)
                    );
                
                return ret;
            }
            else if (e instanceof EllipseExpression)
            {
                Shape ret = new Ellipse2D.Double(
                    Coord.getDoubleCoord(boundsUnit.getLeft(), w, res),
                    Coord.getDoubleCoord(boundsUnit.getTop(), h, res),
                    Coord.getDoubleCoord(boundsUnit.getWidth(), w, res),
                    Coord.getDoubleCoord(boundsUnit.getHeight(), h, res)
                    );
                
                return ret;
            }
            else if (e instanceof PolyShapeExpression)
            {
                // Polygons are always closed here, so a clip region is bounded even when the
                // polygon is drawn open.
                GeneralPath ret = makeJavaPoly(
                    ((PolyShapeExpression) e).getPointList(), true);
                return ret;
            }
            else if (e instanceof GeneralPathExpression)
            {
                GeneralPath ret =  makeJavaGeneralPath(
                    (GeneralPathExpression) e);
                if (ret != null)
                {
                    // The path is closed explicitly so its last subpath bounds an area.
                    ret.closePath();
                }
                return ret;
            }
        }
        catch (NumericException ne)
        {
            env.outputln("Graphics2DRenderingDelegate.toShape():  "
                + "NumericException:\n  " + ne);
        }

        // Reached for unsupported expression types and after a NumericException. clip prints its
        // own message on null as well.
        env.outputln("Graphics2DRenderingDelegate:  "
            + "Could not clip to object "+e.getExpressionType());
        
        return null;
    }
    
	/**
	 * The choice lasts until the next setGraphics, which switches antialiasing back on.
	 */
	public void setAntialiased(boolean aa)
	{
        Object val = aa ? RenderingHints.VALUE_ANTIALIAS_ON : 
        		RenderingHints.VALUE_ANTIALIAS_OFF;
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, val);
	}
    
	/**
	 * The choice lasts until the next setGraphics, which switches text antialiasing back on.
	 */
	public void setAntialiasedText(boolean aa)
	{
        Object val = aa ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON: 
        	RenderingHints.VALUE_TEXT_ANTIALIAS_OFF;
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, val);
	}
}
