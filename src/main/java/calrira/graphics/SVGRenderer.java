package calrira.graphics;

import calrira.errors.ConformanceException;
import calrira.expr.Environment;
import calrira.expr.CalriraSecurityException;
import calrira.expr.GraphicsExpression;
import calrira.expr.InvalidArgumentException;
import calrira.expr.NotSupportedException;
import calrira.io.CalriraIOException;
import calrira.numeric.NumericException;
import calrira.text.SGMLUtils;
import calrira.text.StringUtils;
import calrira.units.DimensionlessUnit;
import calrira.units.Unit;
import calrira.units.UnitMath;

/**
 * This class will render 2D graphics to an SVG XML document.
 */

public class SVGRenderer extends SGMLRenderer {

    ///////////  Fields

    
    // These fields are used in quasi-save/restore of transforms/clips
    private int transformCount = 0;
    /**
     * Incremented once per clip and never reset by printPreamble, so every clipPath id stays
     * unique for the life of this renderer.
     */
    private int clipPathID = 0;
    /**
     * Holds one open-group count per save. Transforms and clips share this stack, so restoring
     * either closes every <g> opened since the matching save, whichever kind opened it.
     */
    private SaveStack<Integer> transformSaveStack;


    ///////////  Methods
    
    /**
     * Creates a renderer with the given output settings.
     */

    protected SVGRenderer( Environment env, Unit width, Unit height, 
                           Object outTo, String format,
                           boolean backgroundTransparent,
                           String title, String id, boolean shouldGZIP ) throws CalriraSecurityException {
        super(env, width, height, outTo, format, backgroundTransparent,
              title, id, shouldGZIP);

        transformSaveStack = new SaveStack<Integer>( env );
    }


    public SVGRenderer(Environment env, ImageFileArguments args) throws CalriraSecurityException {
        this(env, args.width, args.height, args.outTo, args.format,
             args.backgroundTransparent, args.title, args.id, args.shouldGZIP);
    }

    /**
     * Fills the whole drawing with the background color unless the background is transparent.
     */
    public void setBackgroundColor(CalriraColor c) {
        super.setBackgroundColor(c);
        if (!renderBackgroundTransparent) {
            CalriraColor saveColor = color;
            color = c;
            drawRectangle(bbox.getLeft(), bbox.getTop(), width, height, true);
            color = saveColor;
        }
    }

    
    /**
     * Draw a line between two points (units given in x and y coordinates
     * of image).
     * The line will be drawn with the current color and is not filled.
     */

    public void drawLine( Unit x1, Unit y1, Unit x2, Unit y2 ) {
        // The color goes to the stroke because the shape is not filled, and a line has no
        // interior.
        String colorAttribs = getColor(color, false, false, strokeWidth, env);

        writer.println("  <line x1=" + qCoord(x1, env) + " y1=" + qCoord(y1, env) +
                       " x2=" + qCoord(x2, env) + " y2=" + qCoord(y2, env) + colorAttribs + " />");
    }


    /**
     * Draws a rectangle given the upper-left coordinates and width and height of the rectangle.
     *
     * @param x the x coordinate of the upper-left corner of the image.
     * @param y the y coordinate of the upper-left corner of the image.
     * @param width the width of the image at the desired resolution.
     * @param height the height of the image at the desired resolution.
     * @param filled if true, will fill the rectangle with the current color,
     *               otherwise will not fill the rectangle
     */

    public void drawRectangle( Unit x, Unit y, Unit width, Unit height, boolean filled ) {
        // Get fill and stroke attributes
        String colorAttribs = getColor(color, true, filled, strokeWidth, env);

        // A filled rectangle gets the color as fill and no stroke. An unfilled one gets the color
        // as stroke and no fill.
        writer.println("  <rect x=" + qCoord(x, env) +
                       " y=" + qCoord(y, env) +
                       " width=" + qCoord(width, env) +
                       " height=" + qCoord(height, env) +
                       colorAttribs +
                       " />");
    }


    /**
     * Draws an ellipse centered within the rectangle given by the upper-left coordinates and width and height of the rectangle.
     *
     * @param x the x coordinate of the upper-left corner of the bounding rectangle.
     * @param y the y coordinate of the upper-left corner of the bounding rectangle.
     * @param width the width of the bounding rectangle.
     * @param height the height of the bounding rectangle.
     * @param filled if true, will fill the rectangle with the current color,
     *               otherwise will not fill the rectangle
     */

    public void drawEllipse( Unit x, Unit y, Unit width, Unit height, boolean filled ) {
        // Get fill and stroke attributes
        String colorAttribs = getColor(color, true, filled, strokeWidth, env);

        try {
            // Calrira draws ellipses with the upper-left corner and width/height dimensions.
            // We must convert this to the SVG method of center coordinates and ellipse axis dimensions.

            Unit rx = UnitMath.halve(width);
            Unit ry = UnitMath.halve(height);

            // SVG wants a center and radii. For example, x=10 and width=20 give rx=10 and cx=20.
            Unit cx = UnitMath.add(x,rx);
            Unit cy = UnitMath.add(y,ry);

            writer.println("  <ellipse cx=" + qCoord(cx,env) +
                           " cy=" + qCoord(cy,env) +
                           " rx=" + qCoord(rx,env) +
                           " ry=" + qCoord(ry,env) +
                           colorAttribs +
                           " />");
        } catch (NumericException e) {
            // Numeric or conformance failures print a message and draw nothing. The exception is
            // not passed on.
            env.outputln("SVGRenderer:  NumericException when writing ellipse:\n " + e);
        } catch (ConformanceException e) {
            env.outputln("SVGRenderer:  ConformanceException when writing ellipse:\n " + e);
        }
    }


    /**
     * Draws a polygonal shape given a list of points that form the shape
     *
     * @param pointList A CalriraPointList containing the points that form the shape
     *
     * @param closed true if the shape should be closed, i.e. last point returns to first.
     *               for solid shapes, they will always be effectively closed.
     *
     * @param filled true if the shape should be filled with the current fill color
     */

    public void drawPoly( CalriraPointList pointList, boolean closed, boolean filled ) {
        // Get fill and stroke attributes
        String colorAttribs = getColor(color, closed, filled, strokeWidth, env);
        // SVG closes a polygon itself, so the first point is not repeated. A polyline stays open.
        String name = "polyline";
        if (closed) name = "polygon";

        writer.print(" <" + name + colorAttribs + "\n    points=\"");
        
        int count = pointList.getPointCount();
        // Each point is written as "x,y " with hScale/vScale applied and no units. An empty list
        // yields points="".
        for (int i = 0; i < count; i++) {
            CalriraPoint p = pointList.getPoint(i);
            writer.print( coordNoUnits(p.getX(),hScale) + "," +
                          coordNoUnits(p.getY(),vScale) + " " );
        }

        writer.println("\" />");
    }


    public void drawGeneralPath( GeneralPathExpression generalPath, boolean filled ) {
        String colorAttribs = getColor(color, false, filled, strokeWidth, env);
        // A null result means a segment failed, and then nothing is written for the whole path.
        String path = makeGeneralPathString(generalPath, colorAttribs);

        if (path != null) {
            writer.print(path);
        }
    }

    public String makeGeneralPathString( GeneralPathExpression generalPath, String colorAttribs  ) {

        // Without this, a null would be appended as the text "null".
        if (colorAttribs == null) colorAttribs = "";

        // Not quite what I wanted to do here, but at least it seems to work so long as my
        // viewbox is the default value of a 1000x1000 box.  If that changes, we'd better
        // use that.  :)
        StringBuffer retval = new StringBuffer();

        // Set up to support non-uniform scaling transformations
        if (hScale != null || vScale != null)
            retval.append( " <svg x=\"0\" y=\"0\" width="+qCoord(width,env)+" height="+qCoord(height,env)+" viewBox=\"0 0 "+viewWidth+" "+viewHeight+"\">\n" );

        // The evenodd fill rule makes overlapping subpaths, such as an inner ring, cut holes.
        retval.append( "  <path fill-rule=\"evenodd\" " + colorAttribs + "\n d=\"" );

        int n = generalPath.getSegmentCount();
        for (int i=0; i<n; i++) {
            PathSegment seg;
            try {
                seg = generalPath.getSegment(i);
                String type = seg.getSegmentType();
                // == compares references, so a branch only matches when getSegmentType returns
                // these same interned literals.
                if (type == "line") {
                    CalriraPoint point  = seg.getPoint(0);
                    retval.append("L " + coordNoUnits(point.getX(),hScale) + " " + coordNoUnits(point.getY(),vScale) + " ");
                } else if (type == "moveTo") {
                    CalriraPoint point = seg.getPoint(0);
                    retval.append("M " + coordNoUnits(point.getX(),hScale) + " " + coordNoUnits(point.getY(),vScale) + " ");
                } else if (type == "quadratic") {
                    CalriraPoint point;
                    point = seg.getPoint(0);
                    // Q takes the control point first, then the end point.
                    retval.append("Q " + coordNoUnits(point.getX(),hScale) + " " + coordNoUnits(point.getY(),vScale) + " ");
                    point = seg.getPoint(1);
                    retval.append(      coordNoUnits(point.getX(),hScale) + " " + coordNoUnits(point.getY(),vScale) + " ");
                } else if (type == "cubic") {
                    CalriraPoint point;
                    point = seg.getPoint(0);
                    // C takes two control points, then the end point.
                    retval.append("C " + coordNoUnits(point.getX(),hScale) + " " + coordNoUnits(point.getY(),vScale) + " ");
                    point = seg.getPoint(1);
                    retval.append(      coordNoUnits(point.getX(),hScale) + " " + coordNoUnits(point.getY(),vScale) + " ");
                    point = seg.getPoint(2);
                    retval.append(      coordNoUnits(point.getX(),hScale) + " " + coordNoUnits(point.getY(),vScale) + " ");
                } else if  (type == "ellipse") {
                    CalriraPoint p1 = null;
                    CalriraPoint p2 = null;
                    p1 = seg.getPoint(0);
                    p2 = seg.getPoint(1);

                    Unit x1 = p1.getX();              // left
                    Unit y1 = p1.getY();              // top
                    Unit x2 = p2.getX();              // right
                    Unit y2 = p2.getY();              // bottom

                    Unit width = UnitMath.subtract(x2,x1);
                    Unit height = UnitMath.subtract(y2,y1);

                    Unit hWidth = UnitMath.halve(width);
                    Unit hHeight = UnitMath.halve(height);

                    // A single SVG arc that ends where it starts draws nothing, so the full
                    // ellipse is two half-arcs: right middle to left middle and back. For example,
                    // bounds (0,0)-(10,4) give radii 5 and 2 and midY 2: M 10 2, arc to 0 2, arc
                    // back to 10 2.
                    Unit midY = UnitMath.halve(UnitMath.add(y1,y2));

                    // We must draw two arcs:  Left to top to right and right back to left
                    retval.append( "M " + coordNoUnits(x2,hScale) + " " + coordNoUnits(midY,vScale) + " " +
                                   "A " + coordNoUnits(hWidth,hScale) + " " + coordNoUnits(hHeight,vScale) + " " + "0 0 0 " +
                                             coordNoUnits(x1,hScale) + " " + coordNoUnits(midY,vScale)   + " " +

                                   "A " + coordNoUnits(hWidth,hScale) + " " + coordNoUnits(hHeight,vScale) + " " + "0 0 0 " +
                                             coordNoUnits(x2,  hScale) + " " + coordNoUnits(midY,vScale) + " " );
                }
                else if (type == "ellipticalArc") {
                    CalriraPoint p1 = null;
                    CalriraPoint p2 = null;
                    CalriraPoint p3 = null;

                    // Points 2 and 3 are the bounding-box corners and point 4 is the end point.
                    // Points 0 and 1 are not used here.
                    p1 = seg.getPoint(2);  // This is the bounding rectangle
                    p2 = seg.getPoint(3);
                    p3 = seg.getPoint(4);  // Current point

                    Unit x1 = p1.getX();              // left
                    Unit y1 = p1.getY();              // top
                    Unit x2 = p2.getX();              // right
                    Unit y2 = p2.getY();              // bottom

                    Unit width = UnitMath.subtract(x2,x1);
                    Unit height = UnitMath.subtract(y2,y1);

                    Unit hWidth = UnitMath.halve(width);
                    Unit hHeight = UnitMath.halve(height);

                    EllipticalArcPathSegment.ArcData data =
                      (EllipticalArcPathSegment.ArcData) seg.getExtraData();


                    // If the extent of the arc is greater than 180, then the large arc flag
                    // should be 1.
                    int largeArcFlag = 0;
                    // angularExtent is in radians. For example, 3π/2 sets the flag, while π/2 and
                    // exactly π do not.
                    if (Math.abs(data.angularExtent) > Math.PI)
                        largeArcFlag = 1;

                    int sweep = 1;
                    // The sign is reversed. A positive extent writes sweep 0, and a zero or
                    // negative extent writes sweep 1.
                    if (data.angularExtent > 0) sweep = 0;

                    // The x-axis rotation is always 0, so only axis-aligned arcs are written.
                    retval.append("A " + coordNoUnits(hWidth,hScale) + " " + coordNoUnits(hHeight,vScale) + " " +
                                  "0 " + largeArcFlag + " " + sweep + " " +
                                   coordNoUnits(p3.getX(),hScale) + " " + coordNoUnits(p3.getY(),vScale) );


                } else if (type == "close") {
                    retval.append("Z ");
                } else {
                    // Unknown types are reported and skipped. The rest of the path is still
                    // emitted.
                    System.err.println("SVGRenderer.drawGeneralPath:  Unhandled segment type " + type);
                }
            } catch (ConformanceException e) {
                System.err.println("SVGRenderer.drawGeneralPath: ConformanceException:\n  " + e);
                // One failing segment discards the whole path, not just that segment.
                return null;
            } catch (NumericException e) {
                System.err.println("SVGRenderer.drawGeneralPath: NumericException:\n  " + e);
                return null;
            }
        }

        retval.append("\" />\n");
        // This must use the same test as the opening <svg>, or the wrapper element is left
        // unbalanced.
        if (hScale != null || vScale != null)
            retval.append( " </svg>\n" );

        return new String(retval);
    }


    /**
     * Draws an image at its natural scaling (one input pixel maps to one output pixel).
     *
     * @param img the CalriraImage containing the image to draw
     * @param x the x coordinate of the upper-left corner of the image.
     * @param y the y coordinate of the upper-left corner of the image.
     * @param imageWidth the width of the image at the desired resolution.
     * @param imageHeight the height of the image at the desired resolution.
     * @param deviceExtent the device extent for the rectangle of pixels specifying the coordinates of the image.
     */
    public void drawImage(CalriraImage img, Unit x, Unit y, Unit imageWidth, Unit imageHeight,
                          IntRectangle deviceExtent) {

        // Convert the image into a base64 String for inclusion in an XML stream
        try {
            String data = GraphicsUtils.toBase64(img, "png", env);
            writer.print( "  <image x=" + qCoord(x, env) +
                            " y=" + qCoord(y, env) +
                            " width=" + qCoord(imageWidth,env) +
                            " height=" + qCoord(imageHeight,env) );

            writer.print( " id=\"" + id + "\" xlink:href=\"" );

            // The image is embedded as base64 PNG in a data URI, so the SVG needs no separate
            // image file.
            writer.print( "data:image/png;base64,");

            writer.print(data);

            writer.println( "\" />" );
        } catch (CalriraSecurityException e) {
            System.err.println( "SVGRenderer.drawImage:  Security exception:\n  " + e);
        } catch (InvalidArgumentException e) {
            System.err.println( "SVGRenderer.drawImage:  " + e);
        } catch (NotSupportedException e) {
            System.err.println( "SVGRenderer.drawImage:  " + e);
        } catch (CalriraIOException e) {
            System.err.println( "SVGRenderer.drawImage:  " + e);
        }
    }


    public void drawText( String str, Unit x, Unit y, int hAlign, int vAlign, Unit angle ) {

        // Text is filled with the color and has no stroke.
        String colorAttribs = getColor(color, true, true, strokeWidth, env);

        // Escaped so that markup characters in the text cannot break the XML.
        str = SGMLUtils.XMLEncode(str);

        // Font style bit 1 is bold, bit 2 is italic
        writer.println("  <text x="+qCoord(x,env)+" y="+qCoord(y,env)+
                (fontName == null ? "" : (" font-family=\"" + SGMLUtils.XMLEncode( normalizeFontName(fontName) ) + "\"")) +
                ((fontStyle & 1) != 0 ? " font-weight=\"bold\"" : "") +
                ((fontStyle & 2) != 0 ? " font-style=\"italic\"" : "") +
                (fontHeight == null ? "" : " font-size="+qCoord(fontHeight,env)) +
                (antialiasedText ? "" : " text-rendering=\"optimizeSpeed\"") +
                makeAlignment(hAlign, vAlign) +
                makeRotate( angle, x, y ) +
                colorAttribs + ">" + str + "</text>");
    }

    
    /**
     * A helper function that returns the appropriate color, opacity and stroke
     * attributes based on the current fill state
     */
    private String getColor( CalriraColor color, boolean closed, boolean filled, Unit strokeWidth, Environment env ) {
        String retval;

        String alpha = "";
        // Color alpha and global alpha multiply. For example, 0.5 and 0.5 give opacity 0.25. At
        // 1.0 or above no attribute is written. The one opacity attribute applies to fill and
        // stroke alike.
        double opacity = GraphicsUtils.getAlphaDouble(color) * globalAlpha;
        if (opacity < 1.0) {
            alpha = " opacity=\"" + GraphicsUtils.formatDouble(opacity) + "\"";
        }

        String swv = "";
        // If we should pay attention to stroke width, do so
        if (strokeWidth != null) {
            // A null stroke width leaves the viewer's default.
            swv = " stroke-width=" + qCoord(strokeWidth, env) ;
        }

        // Filled shapes use the color for the fill; unfilled shapes use it for the stroke.
        if (filled) {
            retval = " fill=" + qColor(color) + " stroke=\"none\"" + alpha + swv ;
        } else {
            retval = " fill=\"none\" stroke=" + qColor(color) + alpha + swv ;
        }

        if (antialiased == false) {
            // crispEdges is added only when antialiasing is off.
            retval += " shape-rendering=\"crispEdges\"";
        }

        return retval;
    }


    /**
     * Prints the XML preamble for the SVG format
     *
     */

    protected void printPreamble() {
        // Reset so that indentation and closeAllTransforms start from zero for each document.
        transformCount = 0;

        String vb = "";
        // This must match the test in makeGeneralPathString, which nests paths in the same 1000 by
        // 1000 viewBox.
        if (hScale != null || vScale != null) {
            vb = " viewBox=\"0 0 " + viewWidth + " " + viewHeight + "\"";
        }

        writer.println( "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>");
        writer.println( "<!DOCTYPE svg PUBLIC \"-//W3C//DTD SVG 1.1//EN\" " +
                "\"http://www.w3.org/Graphics/SVG/1.1/DTD/svg11.dtd\">");
        writer.println( " <svg width=" + qCoord(width,env) + " height=" + qCoord(height,env) + vb + 
                " version=\"1.1\" xmlns=\"http://www.w3.org/2000/svg\" " +
                "xmlns:xlink=\"http://www.w3.org/1999/xlink\" >" );
    }

    
    /**
     * Prints the XML postamble for the SVG format
     */

    protected void printPostamble() {
        // Every <g> opened by a transform or a clip must be closed before the root element closes.
        closeAllTransforms();
        writer.println(" </svg>");
    }


    /////////////////  Transform functions.


    private void makeTransform( CoordinateTransformer transformer ) {
        Unit[] coeffs = null;

        try {
            // Written in SVG matrix(a,b,c,d,e,f) order, so getCoefficients must return at least
            // six values in that order.
            coeffs = transformer.getCoefficients( getDeviceResolution() );
            StringBuffer matrix = new StringBuffer();

            for (int i=0; i<=5; i++) {
                matrix.append(format(coeffs[i],env));
                if (i<5) {
                    matrix.append(", ");
                }
            }
            // Incremented before printing, so the new group is indented one level deeper than
            // its parent.
            transformCount++;
            writer.println("  " + StringUtils.repeat(" ",transformCount) + "<g transform=\"matrix(" + matrix + ")\">");
        } catch (NumericException e) {
            env.outputln("SVGRenderer.makeTransform: Numeric exception:\n  " + e);
        }
    }

    private void closeTransform() {
        // Printed before the decrement, so the closing tag is indented like its opening tag.
        writer.println("  " + StringUtils.repeat(" ", transformCount) + "</g>");
        transformCount--;
    }

    private void closeAllTransforms() {
        while (transformCount > 0)
            closeTransform();
    }

    public void transform(CoordinateTransformer ctran) {
        makeTransform(ctran);
    }

    
    public void saveTransform() {
        // The count is pushed before save(), so the save point includes it and restore leaves it
        // as the top element.
        transformSaveStack.push( Integer.valueOf(transformCount) );
        transformSaveStack.save();
    }

    
    public void restoreTransform() {
        transformSaveStack.restore();
        // An unmatched restore leaves no saved count, so no group is closed.
        if (transformSaveStack.isEmpty())
            return;
        // After restore, the top element is the count pushed by the matching save. Groups opened
        // since then are closed, and the count itself stays on the stack.
        int oldTransformCount = transformSaveStack.getTopElement().intValue();

        while (transformCount > oldTransformCount) {
            closeTransform();
        }
    }

    
    public void clip(ClippableGraphicsExpression clip) {
        // A clip opens a <g> and counts as one more open group, so transform restores and
        // closeAllTransforms close it too.
        transformCount++;
        // The clipPath id in the defs and the clip-path url must both use this same number.
        clipPathID++;
        writer.print( makeClipPath(clip, clipPathID) +
            "  " + StringUtils.repeat(" ",transformCount) +  
            StringUtils.repeat(" ", transformCount+1) +
            "<g clip-rule=\"evenodd\" clip-path=\"url(#clippath" + clipPathID + ")\">\n" );
    }


    public void saveClip() {
        // This shares the transform stack, so saving a clip also records the current transform
        // depth.
        transformSaveStack.push( Integer.valueOf(transformCount) );
        transformSaveStack.save();
    }


    public void restoreClip() {
        transformSaveStack.restore();
        if (transformSaveStack.isEmpty())
            return;
        
        int oldTransformCount = transformSaveStack.getTopElement().intValue();

        // A clip opens a group just like a transform, so closing groups back to the
        // saved count removes it.
        while (transformCount > oldTransformCount) {
            closeTransform();
        }
    }
    

    /**
     * Builds a <defs> block whose clipPath id is "clippath" plus clipNum, matching the url written
     * by clip().
     */
    private String makeClipPath(GraphicsExpression clip, int clipNum) {
        return
            StringUtils.repeat(" ", transformCount+2) + "<defs>\n" +
            StringUtils.repeat(" ", transformCount+3) + "<clipPath id=\"clippath"+clipNum+"\">\n" +
            toShape(clip, transformCount+4) + "\n" +
            StringUtils.repeat(" ", transformCount+3) + "</clipPath>\n" +
            StringUtils.repeat(" ", transformCount+2) + "</defs>\n";
    }


    /**
     * Make a rect, ellipse, polygon or path element into a string
     */

    private String toShape( GraphicsExpression clip, int indentCount ) {
        String retval;
        // The bounding box is used only for rectangles and ellipses. Polygons and paths use their
        // own points.
        BoundingBox bbox = clip.getDrawable().getBoundingBox();

        if (clip instanceof RectangleExpression) {
            // Draw a rectangle
            retval = StringUtils.repeat(" ", indentCount) + "<rect x=" + qCoord(bbox.getLeft(),env) + " y=" + qCoord(bbox.getTop(),env) +
                    " width=" + qCoord(bbox.getWidth(),env) + " height=" + qCoord(bbox.getHeight(),env) + " />";
        }

        else if (clip instanceof EllipseExpression) {

            // Draw an ellipse
            retval = StringUtils.repeat(" ", indentCount) + "<ellipse " + "cx=" + qCoord(bbox.getCenterX(),env) + " cy=" + qCoord(bbox.getCenterY(),env) +
                    " rx=" + qCoord(UnitMath.halve(bbox.getWidth()),env) + " ry=" + qCoord(UnitMath.halve(bbox.getHeight()),env) + " />";
        }
        else if (clip instanceof PolyShapeExpression) {

            CalriraPointList ptList = ((PolyShapeExpression)clip).getPointList();

            // Clip polygons are always closed, with coordinates scaled and unit-less as in
            // drawPoly.
            StringBuffer polyBuffer = new StringBuffer(" <polygon points=\"");
            
            int npoints = ptList.getPointCount();
            for (int i=0; i<npoints; i++) {
                CalriraPoint point  = ptList.getPoint(i);
                polyBuffer.append(      coordNoUnits(point.getX(),hScale) + "," + coordNoUnits(point.getY(),vScale) + " ");
            }

            polyBuffer.append("\" />\n");

            retval = new String(polyBuffer);
        }

        else if (clip instanceof GeneralPathExpression) {
            // A path that cannot be converted yields an empty shape rather than null.
            retval = makeGeneralPathString( (GeneralPathExpression) clip, "" );
            if (retval != null) {
                return retval;
            }
            retval = "";
        }

        else {
            // Any other shape type produces an empty clipPath.
            retval = "";
        }
        return retval;
    }

    /**
     * Converts a Unit value to a formatted coordinate, in inches if the value is a length.
     */
    protected String coord(Unit val, Environment env) {
        String xtraUnit = "";
        try {
            Unit inch = GraphicsUtils.getInch(env);
            // Lengths are written in inches with an "in" suffix, so 2.54 cm becomes 1in. Values
            // that are not lengths are written bare.
            if (UnitMath.areConformal(val, inch)) {
                val = UnitMath.divide(val, inch);
                xtraUnit = "in";
            }
            return format(val,env) + xtraUnit;
        } catch (NumericException e1) {
            env.outputln("SGMLRenderer:  Numeric exception when writing coordinates:\n  " + e1);
            // After reporting the failure, an empty string is returned.
            return "";
        }
    }


    private String makeAlignment( int hAlign, int vAlign ) {
        StringBuffer retval = new StringBuffer();

        // 1 anchors at the start and 2 at the end. Any other value centers the text.
        switch (hAlign) {
            case 1:
                retval.append(" text-anchor=\"start\"");
                break;

            case 2:
                retval.append(" text-anchor=\"end\"");
                break;

            default:
                // Centered
                retval.append(" text-anchor=\"middle\"");
                break;
        }

        // 1 aligns the top of the text to y and 2 the bottom. 3 uses the baseline, which is the
        // SVG default, so nothing is written. Any other value centers. Both baseline properties
        // get the same value.
        switch (vAlign) {
            case 1:
                retval.append(" alignment-baseline=\"text-before-edge\" dominant-baseline=\"text-before-edge\"");
                break;

            case 2:
                retval.append(" alignment-baseline=\"text-after-edge\" dominant-baseline=\"text-after-edge\"");
                break;

            case 3:
                // Don't need additional markup for baseline
                break;

            default:
                // Centered
                retval.append(" alignment-baseline=\"central\" dominant-baseline=\"central\"");
                break;
        }


        return new String(retval);
    }

    // Return an appropriate string to make the SVG rotate command
    private String makeRotate( Unit angle, Unit x, Unit y ) {
        double rot;

        if (angle == null) {
            return "";
        }

        try {
            // Dividing by one degree gives the angle in degrees as a plain number. An angle
            // without angle dimensions is reported and ignored.
            rot = UnitMath.divideConformal(angle, GraphicsUtils.getDegree(env)).doubleValue();
            // The rotate transform takes plain numbers, so a length is given in user units, 96 to
            // the inch as SVG counts them, which puts the center on the text's x and y.
            Unit inch = GraphicsUtils.getInch(env);
            Unit userUnitsPerInch = UnitMath.divide(DimensionlessUnit.construct(96), inch);
            if (UnitMath.areConformal(x, inch))
                x = UnitMath.multiply(x, userUnitsPerInch);
            if (UnitMath.areConformal(y, inch))
                y = UnitMath.multiply(y, userUnitsPerInch);
        } catch (ConformanceException e) {
            env.outputln("SVGRenderer.makeRotate: Angle does not have dimensions of angle.");
            return "";
        } catch (NumericException e) {
            env.outputln("SVGRenderer.makeRotate: Numeric exception:\n  " + e);
            return "";
        }

        // The sign is flipped, so an input of 90 degrees writes rotate(-90.0 ...).
        rot = -rot;

        // Rotations under 1e-10 degrees are treated as no rotation.
        if (Math.abs(rot) < 1e-10) return "";

        String xp = coord(x, env);
        String yp = coord(y, env);

        // The rotation center is the text's anchor point x, y.
        return " transform=\"rotate(" + rot + " " + xp + " " + yp + ")\" ";
    }
}
