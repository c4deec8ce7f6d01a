/*
 * Turns drawing calls into an HTML page whose inline JavaScript draws on a canvas 2D context.
 * printPreamble writes the page head and the canvas element, then opens a draw function and a try
 * block that saves the context and scales it to the viewport width. Each primitive, state and clip
 * method prints canvas calls into that function body, and printPostamble closes the try/finally.
 * It also appends either hidden base64 img elements, whose onload runs the draw function, or a
 * plain call to it. Lengths pass through coord, which turns inch-conformal units into pixels at 72
 * per inch. transformSaveStack keeps the cumulative transform so that restoreTransform can rebuild
 * the canvas matrix from the base scale.
 */
package calrira.graphics;

import calrira.errors.ConformanceException;
import calrira.expr.Environment;
import calrira.expr.CalriraSecurityException;
import calrira.expr.InvalidArgumentException;
import calrira.expr.NotSupportedException;
import calrira.io.CalriraIOException;
import calrira.numeric.NumericException;
import calrira.numeric.OverlapException;
import calrira.text.SGMLUtils;
import calrira.units.DimensionlessUnit;
import calrira.units.Unit;
import calrira.units.UnitMath;

import java.util.Hashtable;

/**
 * Uses writer, width, height, id, title, encoding and format from SGMLRenderer; everything printed
 * between preamble and postamble ends up inside the generated draw function.
 */
public class HTMLRenderer extends SGMLRenderer {
  /** The name to use as a JavaScript handle to the canvas context. */
  private String context = null;
  
  /** The full thing to use as the JavaScript handle to the canvas context.
  */

  private String fullContext = null;
  
  /**
   * Null until the first drawImage; whether it is null decides in printPostamble if drawing is
   * started by image onload handlers or by an explicit call.
   */
  private StringBuffer imgData = null;
  
  /**
   * Appended to the canvas id to name each hidden img element; it goes up after every successful
   * drawImage, including reuses of a cached image.
   */
  private int imgNum = 0;
  
  /**
   * Multiplied into any length conformal with an inch to give canvas pixels, so 2 inches becomes
   * 144.
   */
  private Unit resolution = null;
  
  /**
   * Maps each embedded image to its img element id, so drawing the same image again reuses one
   * base64 copy; created on first use.
   */
  private Hashtable<CalriraImage, String> renderedImages = null;
  
  /** A stack of CoordinateTransformers. */
  private SaveStack<CoordinateTransformer> transformSaveStack;

  protected HTMLRenderer(Environment env, Unit w, Unit h, Object out,
    String format, boolean backgroundTransparent, String title, String id)
    throws CalriraSecurityException {
    super(env, w, h, out, format, backgroundTransparent, title, id, false);
    
    // Sets the 72-per-inch factor used by coord and intCoord.
    resolution = GraphicsUtils.get72PerInch(env);

    transformSaveStack = new SaveStack<CoordinateTransformer>(env);
  }

  public HTMLRenderer(Environment env, ImageFileArguments args)
    throws CalriraSecurityException
  {
    // Unpacks the image file arguments into the protected constructor.
    this(env, args.width, args.height, args.outTo, args.format, args.backgroundTransparent, args.title, args.id);
  }

  @Override
  protected void printPreamble()
  {
    // Emptied so each generated document starts with no recorded transform, matching the fresh
    // canvas state.
    transformSaveStack.clear();

    // We use getID() for the <canvas> because id may be null, but we
    // then use getID() for the prefix of the drawing function because
    // otherwise multiple canvases on one page would conflict.
    writer.println( "<!DOCTYPE html>" );
    writer.println( "<HTML>" );
    writer.println( " <HEAD>" );
    writer.println( "  <meta charset=\"" + encoding + "\">" );
    writer.println( getHTMLTitle() );
    writer.println( " </HEAD>" );
    writer.println( " <BODY>" );
    // The HTML attributes take rounded, quoted integers, while the script below uses unrounded
    // coord values.
    writer.println( " <canvas id=\"" + getID() + "\" width=" +
                    qIntCoord( width, env ) + " height=" +
                    qIntCoord( height, env ) +
                    " style=\"position:absolute; top:0; left:0; right:0\">" );
    writer.println( "  Your browser does not support the HTML5 'canvas' tag.  If you are reading this in an e-mail client, you may have to save this HTML document and view it in a modern web browser (e.g. Firefox, Chrome, Opera, Safari.)  Also, if you have JavaScript disabled, this will not work, as the HTML5 specification doesn't give you any way of writing to a canvas without JavaScript being turned on, which is sort of dumb." );
    writer.println( " </canvas>" );
    writer.println(" <SCRIPT TYPE=\"text/javascript\">");
    writer.println( "\tfunction draw" + getID() + "()" );
    writer.println( "\t{" );
    writer.println(
        "\t\tvar " + getID() + " = document.getElementById(\"" + getID() + "\");" );
    writer.println(
      "\t\tvar " + getContext() + " = " + getID() +
                    ".getContext(\"2d\");" );
    // Scale fits the drawing to the body width: origWidth 400 with a viewport of 800 gives scale 2
    // and an 800-pixel canvas.
    writer.println( "\t\tvar origWidth = " + coord( width, env ) + ";" );
    writer.println( "\t\tvar origHeight = " + coord( height, env ) + ";" );
    writer.println( "\t\tvar viewPortWidth = document.body.clientWidth;" );
    writer.println( "\t\tvar scale = viewPortWidth/origWidth;" );
    writer.println( "\t\t" + getID() + ".width = Math.round(origWidth * scale);" );
    writer.println(
      "\t\t" + getID() + ".height = Math.round(origHeight * scale);" );
    // Closed in printPostamble, whose finally restores the save below, so a script error part way
    // through still balances the context stack.
    writer.println( "\t\ttry" );
    writer.println( "\t\t{" );
    writer.println( getFullContext() + "save();" );
    // Sets the base scale; restoreTransform rebuilds this state with
    // setTransform(scale,0,0,scale,0,0), which relies on the JavaScript variable scale declared
    // above.
    writer.println( "\t\t\tc.scale(scale, scale);" );
  }

  @Override
  protected void printPostamble()
  {
    writer.println( "\t\t}" );
    writer.println( "\t\tfinally" );
    writer.println( "\t\t{" );
    writer.println( getFullContext() + "restore();" );
    writer.println( "\t\t}" );
    writer.println( "\t}" );
    // Resizing runs draw again, which resets the canvas size, recomputes scale and repaints
    // everything.
    writer.println( "\twindow.onresize = draw" + getID() + ";" );
    writer.println(" </SCRIPT>");
    // With embedded images there is no direct call; each img's onload runs draw, so the picture is
    // repainted once each image has loaded.
    if ( imgData != null )
      writer.println( imgData.toString() );
    else
    {
      writer.println(" <SCRIPT>");
      writer.println( "  draw" + getID() + "();" );
      writer.println(" </SCRIPT>");
    }
    writer.println( " </BODY>" );
    writer.println( "</HTML>" );
  }

  /*************
  * Primitives *
  *************/

  @Override
  public void drawLine( Unit x1, Unit y1, Unit x2, Unit y2 )
  {
    // A fresh path keeps earlier subpaths from being stroked again.
    writer.println( getFullContext() + "beginPath();" );
    writer.println( getFullContext() + "moveTo(" + coord( x1, env ) +
                    ", " + coord( y1, env ) + ");" );
    writer.println( getFullContext() + "lineTo(" + coord( x2, env ) +
                    ", " + coord( y2, env ) + ");" );
    writer.println(getFullContext() + "stroke();");
  }
  
  @Override
  public void drawRectangle( Unit x, Unit y, Unit w, Unit h,
    boolean filled )
  {
    String method = filled ? "fillRect" : "strokeRect";
    
    writer.println( getFullContext() + method + "(" + coord( x, env ) +
                    "," + coord( y, env ) + "," + coord( w, env ) + "," +
                    coord( h, env ) + ");" );
  }
  
  @Override
  public void drawEllipse( Unit x, Unit y, Unit w, Unit h,
    boolean filled )
  {
    // Since HTML5 <canvas> doesn't have a general way to draw ellipses,
    // we drew the ellipse with filled Arcs in the ellipse method, and
    // then just stroke/fill what we last drew.
    String ellipse = makeEllipseString( x, y, w, h );
    // Null means the unit arithmetic failed and was already reported, so nothing is drawn.
    if ( ellipse != null )
    {
      writer.print( ellipse );
      if ( filled )
        writer.println( getFullContext() + "fill(\"evenodd\");" );
      else
        writer.println( getFullContext() + "stroke();" );
    }
  }
  
  // This is guaranteed to have a closed path.
  private String makeEllipseString( Unit x, Unit y, Unit w, Unit h )
  {
    // Builds beginPath plus a full-circle arc for the ellipse inscribed in the box x, y, w, h,
    // leaving stroke or fill to the caller; returns null after reporting a NumericException or
    // ConformanceException.
    boolean isCircle = true;
    StringBuffer sb = new StringBuffer();

    try
    {
      Unit halfWidth   = UnitMath.halve( w );
      Unit halfHeight  = UnitMath.halve( h );
      Unit centerX     = UnitMath.add( x, halfWidth );
      Unit centerY     = UnitMath.add( y, halfHeight );

      sb.append( getFullContext() + "beginPath();\n" );

      try
      {
        // An OverlapException leaves isCircle true, so half-axes that cannot be compared give a
        // plain circle of radius halfWidth.
        isCircle = UnitMath.compare( halfWidth, halfHeight ) == 0;
      }
      catch ( OverlapException je )
      {
        // Do nothing; treat it as a circle.
      }

      // Because there isn't a generic ellipse primitive in HTML5 Canvas,
      // we do a scale to scale a unit circle into an ellipse.
      Unit vertScale;
      if ( !isCircle )
      {
        // Scales a circle of radius halfWidth into the ellipse. For x 0, y 15, w 100, h 50:
        // halfWidth 50, halfHeight 25, vertScale 0.5, centerY 40, arc drawn at y 80, which the
        // scale maps back to 40.
        vertScale = UnitMath.divide( halfHeight, halfWidth );
        // The arc's points are fixed into the path when added, so the restore at 208 keeps the
        // ellipse shape while the later stroke uses the unscaled line width.
        sb.append( getFullContext() + "save();\n" );

        sb.append(
          getFullContext() + "scale(1, " + coord( vertScale, env ) + ");\n" );
      }
      else
        vertScale = DimensionlessUnit.ONE;

      // Full turn from 0 to 2π with the anticlockwise flag set.
      sb.append( getFullContext() + "arc(" +
                 coord( centerX, env ) + "," +
                 coord( UnitMath.divide( centerY, vertScale ), env ) +
                 "," + coord( halfWidth, env ) + ",0, Math.PI*2" +
                 ", true);\n" );

      if ( !isCircle )
        sb.append( getFullContext() + "restore();\n" );

      return new String( sb );
    }
    catch ( NumericException ne )
    {
      env.outputln(
        "HTMLRenderer:  NumericException when writing ellipse:\n " + ne );
    }
    catch ( ConformanceException ce )
    {
      env.outputln(
        "HTMLRenderer:  ConformanceException when writing ellipse:\n " + ce );
    }

    return null;
  }
  
  @Override
  public void drawPoly( CalriraPointList polyPoints, boolean closed,
    boolean filled )
  {
    // Null for fewer than two points, so an empty or single-point list draws nothing.
    String poly = makePolyString( polyPoints, closed );
    if ( poly != null )
    {
      writer.print( poly );
      if ( filled )
        writer.println( getFullContext() + "fill(\"evenodd\");" );

      else
        writer.println( getFullContext() + "stroke();" );
    }
  }

  /**
   * Emits moveTo to the first point, lineTo for each of the rest, and closePath when closed; clip
   * always passes closed as true.
   */
  private String makePolyString( CalriraPointList polyPoints, boolean closed )
  {
    int count = polyPoints.getPointCount();
    if ( count <= 1 )
      return null;
    
    StringBuffer sb = new StringBuffer();
    sb.append( getFullContext() + "beginPath();\n" );

    CalriraPoint point = polyPoints.getPoint( 0 );
    sb.append( getFullContext() + "moveTo(" + coord( point.getX(), env ) +
               ", " + coord( point.getY(), env ) + ");\n" );
    for ( int i = 1; i < count; i++ )
    {
      CalriraPoint pt = polyPoints.getPoint( i );
      sb.append( getFullContext() + "lineTo(" + coord( pt.getX(), env ) +
                 ", " + coord( pt.getY(), env ) + ");\n" );
    }

    if ( closed )
      sb.append( getFullContext() + "closePath();\n" );

    return new String( sb );
  }

  @Override
  public void drawGeneralPath(
    GeneralPathExpression gp, boolean filled )
  {
    // Null for an empty or failed path, so nothing is stroked or filled.
    String gps = makeGeneralPathString( gp );
    if ( gps != null )
    {
      writer.print( gps );
    if ( filled )
      writer.println( getFullContext() + "fill(\"evenodd\");" );
    else
      writer.println( getFullContext() + "stroke();" );
    }
  }
  
  /**
   * Turns each path segment into canvas calls after one beginPath; returns null when there are no
   * segments or when unit arithmetic throws, which discards the whole path.
   */
  private String makeGeneralPathString( GeneralPathExpression gp )
  {
    int numSegments = gp.getSegmentCount();

    // Nothing to draw.
    if ( numSegments == 0 )
      return null;

    StringBuffer sb = new StringBuffer();
    sb.append( getFullContext() + "beginPath();\n" );
    // Alternate the direction for multiple overlapping ellipse paths.
    boolean ccw = true;

    try
    {
      for ( int i = 0; i < numSegments; i++ )
      {
        PathSegment seg = gp.getSegment( i );

        // The type string picks the canvas call; an unknown type is reported and skipped while the
        // other segments are still emitted.
        String type = seg.getSegmentType();

        if ( type == "line" )
        {
          // A line segment holds only its end point; it is drawn from the current point.
          CalriraPoint point   = seg.getPoint( 0 );
          sb.append( getFullContext() + "lineTo(" +
                     coord( point.getX(), env ) + ", " +
                     coord( point.getY(), env ) + ");\n" );
        }
        else if ( type == "moveTo" )
        {
          CalriraPoint point   = seg.getPoint( 0 );
          sb.append( getFullContext() + "moveTo(" +
                     coord( point.getX(), env ) + ", " +
                     coord( point.getY(), env ) + ");\n" );
        }
        else if ( type == "quadratic" )
        {
          // Point 0 is the control point and point 1 the end point.
          CalriraPoint point1   = seg.getPoint( 0 );
          CalriraPoint point2   = seg.getPoint( 1 );
          sb.append( getFullContext() + "quadraticCurveTo(" +
                     coord( point1.getX(), env ) +
                     ", " + coord( point1.getY(), env ) +
                     ", " + coord( point2.getX(), env ) +
                     ", " + coord( point2.getY(), env ) + ");\n" );
        }
        else if ( type == "cubic" )
        {
          // Two control points, then the end point.
          CalriraPoint point1     = seg.getPoint( 0 );
          CalriraPoint point2     = seg.getPoint( 1 );
          CalriraPoint point3     = seg.getPoint( 2 );
          sb.append( getFullContext() + "bezierCurveTo(" +
                     coord( point1.getX(), env ) +
                     ", " + coord( point1.getY(), env ) +
                     ", " + coord( point2.getX(), env ) +
                     ", " + coord( point2.getY(), env ) +
                     ", " + coord( point3.getX(), env ) +
                     ", " + coord( point3.getY(), env ) + ");\n" );
        }
        else if ( type == "ellipse" )
        {
          // The two points are opposite corners of the bounding box; the same scaling is used as
          // in makeEllipseString.
          CalriraPoint point1     = seg.getPoint( 0 );
          CalriraPoint point2     = seg.getPoint( 1 );

          Unit w = UnitMath.subtract( point2.getX(), point1.getX() );
          Unit h = UnitMath.subtract( point2.getY(), point1.getY() );

          Unit halfWidth   = UnitMath.halve( w );
          Unit halfHeight  = UnitMath.halve( h );
          Unit centerX     = UnitMath.add( point1.getX(), halfWidth );
          Unit centerY     = UnitMath.add( point1.getY(), halfHeight );

          boolean isCircle = true;
          try
          {
            isCircle = UnitMath.compare( halfWidth, halfHeight ) == 0;
          }
          catch ( OverlapException ue )
          {
            // Ignore
          }

          Unit vertScale;
          if ( !isCircle )
          {
            vertScale = UnitMath.divide( halfHeight, halfWidth );
            sb.append( getFullContext() + "save();\n" );

            sb.append( getFullContext() + "scale(1, " +
                       coord( vertScale, env ) + ");\n" );
          }
          else
            vertScale = DimensionlessUnit.ONE;

          sb.append( getFullContext() + "arc(" +
                     coord( centerX, env ) + "," +
                     coord( UnitMath.divide( centerY, vertScale ), env ) +
                     "," + coord( halfWidth, env ) + ",0, Math.PI*2, " +
                     ccw + ");\n" );
          // Winding alternates, anticlockwise for the first ellipse and clockwise for the next, so
          // overlapping ellipses in one path run in opposite directions.
          ccw = !ccw;

          if ( !isCircle )
            sb.append( getFullContext() + "restore();\n" );
        }
        else if ( type == "ellipticalArc" )
        {
          // Points 2 and 3 are the bounding corners; halfWidth is the radius passed to arc.
          CalriraPoint point1     = seg.getPoint( 2 );
          CalriraPoint point2     = seg.getPoint( 3 );
          seg.getPoint( 4 );

          Unit x1 = point1.getX();
          Unit y1 = point1.getY();

          Unit x2 = point2.getX();
          Unit y2 = point2.getY();

          Unit w = UnitMath.subtract( x2, x1 );
          Unit h = UnitMath.subtract( y2, y1 );

          Unit halfWidth   = UnitMath.halve( w );
          Unit halfHeight  = UnitMath.halve( h );
          Unit centerX     = UnitMath.add( x1, halfWidth );
          Unit centerY     = UnitMath.add( y1, halfHeight );

          EllipticalArcPathSegment.ArcData ed =
            (EllipticalArcPathSegment.ArcData) seg.getExtraData();

          double startAngle  = ed.startAngle;
          // For a start of 0 and an extent of π/2, endAngle is π/2; signs are negated when
          // written, and a positive extent sets the anticlockwise flag to true.
          double endAngle    = ed.angularExtent + startAngle;
          String dir = ed.angularExtent > 0 ? "true" : "false";

          // When drawing, we have to reverse the signs of the angles.
          sb.append( getFullContext() + "arc(" +
                     coord( centerX, env ) + "," +
                     coord( centerY, env ) + "," +
                     coord( halfWidth, env ) + "," +
                     -startAngle + ", " + -endAngle +
                     ", " + dir + ");\n" );
        }
        else if ( type == "close" )
        {
          sb.append( getFullContext() + "closePath();\n" );
        }
        else
        {
          System.err.println("HTMLRenderer.drawGeneralPath:  " +
                             "Unhandled segment type " + type );
        }
      }
    }
    catch ( ConformanceException ce )
    {
      // Any failure discards the whole path, so the caller neither draws nor clips.
      System.err.println("HTMLRenderer.drawGeneralPath: " +
                         "ConformanceException:\n  " + ce );
      return null;
    }
    catch ( NumericException ne )
    {
      System.err.println("HTMLRenderer.drawGeneralPath: " +
                         "NumericException:\n  " + ne );
      return null;
    }

    return new String( sb );
  }
  
  /**
   * NOTE:  The full image data is written as base64 into hidden
   * <code>img</code> elements, whose onload handler redraws the
   * <code>canvas</code> so that the image is available to draw.
   */
  
  @Override
  public void drawImage( CalriraImage img, Unit x, Unit y, Unit w, Unit h,
    IntRectangle sub )
  {
    // Creating this buffer also switches printPostamble to onload-driven drawing.
    if ( imgData == null )
      imgData = new StringBuffer();
    
    String url = null;
    try
    {
      if ( renderedImages != null )
        url = renderedImages.get( img );
      
      else
        renderedImages = new Hashtable<CalriraImage, String>();
      
      // On first sight the image is encoded as PNG base64, given a new id, written as a hidden img
      // element and cached.
      if ( url == null )
      {
        // Encoded first, so a failure leaves no unterminated img element behind.
        String data = GraphicsUtils.toBase64( img, "png", env );
        url = getImageID();
        imgData.append(
          "   <img id=\"" + url + "\" onload=\"draw" + getID() +
          "();\" style=\"display:none\" src=\"data:image/png;base64," );
        imgData.append( data );
        imgData.append( "\">\n" );
        renderedImages.put( img, url );
      }
      // Each pass copies src from the hidden element into a new Image, so an image not yet loaded
      // on one pass is drawn when its onload repaints.
      writer.println( "\t\t\timg = new Image(" + img.getWidth() + ", " +
                      img.getHeight() + ");" );
      writer.println( "\t\t\timg.src = document.getElementById(\"" + url +
                      "\").src;" );
      // Without a sub-rectangle the whole image is scaled into w by h; otherwise the source area
      // is taken in image pixels, so left 10 and right 30 give a source width of 20.
      if ( sub == null )
        writer.println(
          getFullContext() + "drawImage(img, " + coord( x, env ) + ", " +
          coord( y, env ) + ", " + coord( w, env ) + ", " +
          coord( h, env ) + ");" );
      else
        writer.println(
          getFullContext() + "drawImage(img, " + sub.left + "," + sub.top +
          "," + (sub.right - sub.left) + "," + (sub.bottom - sub.top) +
          "," + coord( x, env ) + ", " + coord( y, env ) + ", " +
          coord( w, env ) + ", " + coord( h, env ) + ");" );
      
      imgNum++;
    }
    catch ( CalriraSecurityException se )
    {
      // Each failure is printed and the image skipped, with no img element or draw call emitted
      // for it.
      System.err.println( "HTMLRenderer.drawImage:  " + se );
    }
    catch ( InvalidArgumentException ie )
    {
      System.err.println( "HTMLRenderer.drawImage:  " + ie );
    }
    catch ( NotSupportedException ne )
    {
      System.err.println( "HTMLRenderer.drawImage:  " + ne );
    }
    catch ( CalriraIOException be )
    {
      System.err.println( "HTMLRenderer.drawImage:  " + be );
    }
  }
  
  @Override
  public void drawText( String str, Unit x, Unit y, int hAlign, int vAlign,
    Unit rotate )
  {
    // Escaped so the text can go inside a double-quoted JavaScript string.
    String jsStr = SGMLUtils.encodeJavaScript( str );
    // True only when a save was emitted; the restore below depends on it.
    boolean rotated = makeRotate( rotate, x, y );
    
    // Set on every call because canvas text alignment persists from the last setting.
    String s = makeAlignment( hAlign, vAlign );
    writer.println( s );
    writer.println( getFullContext() + "fillText(\"" + jsStr + "\", " +
                    coord( x, env ) + ", " + coord( y, env ) + ");" );
    
    if ( rotated )
      writer.println( getFullContext() + "restore();" );
    writer.println();
  }

  /*******************
  * State Commands *
  *******************/

  @Override
  public void transform( CoordinateTransformer transformer )
  {
    // The canvas multiplies this into its current matrix; the stack records the product with the
    // previous top, so its top matches the canvas state above the base scale.
    writer.println( getFullContext() + "transform(" +
                    coord( transformer.getA(), env ) + "," +
                    coord( transformer.getB(), env ) + "," +
                    coord( transformer.getC(), env ) + "," +
                    coord( transformer.getD(), env ) + "," +
                    coord( transformer.getE(), env ) + "," +
                    coord( transformer.getF(), env ) + ");" );

    CoordinateTransformer previous = transformSaveStack.getTopElement();
    if ( previous != null )
    {
      try
      {
        transformer = previous.multiply( transformer );
      }
      catch ( ConformanceException ce )
      {
        env.outputln( "HTMLRenderer.transform:  ConformanceException." );
      }
      catch ( NumericException ne )
      {
        env.outputln( "HTMLRenderer.transform:  NumericException." );
      }
    }
    // If the multiply fails, the transformer is pushed on its own.
    transformSaveStack.push( transformer );
  }

  @Override
  public void saveTransform()
  {
    // Emits no script; restoreTransform rebuilds the matrix from the stack, apart from the canvas
    // save/restore used by clips and rotated text.
    transformSaveStack.save();
  }

  @Override
  public void restoreTransform()
  {
    // The canvas is reset to the base scale and the restored top is reapplied; with an empty stack
    // only the base scale stays.
    transformSaveStack.restore();
    
    // Reset to the base scaling, then reapply the current transform.
    writer.println( getFullContext() + "setTransform(scale,0,0,scale,0,0);" );
 
    CoordinateTransformer prevXform = transformSaveStack.getTopElement();
    if ( prevXform != null )
      writer.println( getFullContext() + "transform(" + 
        coord( prevXform.getA(), env ) + "," +
        coord( prevXform.getB(), env ) + "," +
        coord( prevXform.getC(), env ) + "," +
        coord( prevXform.getD(), env ) + "," +
        coord( prevXform.getE(), env ) + "," +
        coord( prevXform.getF(), env ) + ");" );

  }
  
  /**************
  * Appearance *
  **************/

  private String makeAlignment( int hAlign, int vAlign )
  {
    // hAlign 1 gives start and 2 gives end, with every other value centred; vAlign 1 top, 2
    // bottom, 3 alphabetic, otherwise middle, so 0 and 0 give centre and middle.
    StringBuffer sb = new StringBuffer();
    sb.append( getFullContext() );
    
    switch( hAlign )
    {
      case 1:
        sb.append( "textAlign=\"start\";\n" );
        break;
      case 2:
        sb.append( "textAlign=\"end\";\n" );
        break;
      default:
        sb.append( "textAlign=\"center\";\n" );
        break;
    }

    sb.append( getFullContext() );
    
    switch( vAlign )
    {
      case 1:
        sb.append( "textBaseline=\"top\";" );
        break;
      case 2:
        sb.append( "textBaseline=\"bottom\";" );
        break;
      case 3:
        sb.append( "textBaseline=\"alphabetic\";" );
        break;
      default:
        sb.append( "textBaseline=\"middle\";" );
        break;
    }
    
    return new String( sb );
  }

  private boolean makeRotate( Unit rotate, Unit x, Unit y )
  {
    // The angle is turned into a plain number of radians by dividing by the radian unit; zero
    // emits nothing and returns false.
    boolean rotated = false;
    if (  rotate != null )
    {
      try
      {
        Unit r = UnitMath.divide( rotate, GraphicsUtils.getRadian( env ) );
        if ( UnitMath.compare( r, DimensionlessUnit.ZERO ) != 0 )
        {
          try
          {
            // Push the entire state onto the stack.
            writer.println( getFullContext() + "save();" );
            // Translating to the anchor, rotating by the negated angle and translating back turns
            // the text about its own x, y.
            writer.println( getFullContext() + "translate(" + coord( x, env ) +
                            ", " + coord( y, env ) + ");" );
            writer.println(
              getFullContext() +
              "rotate(" + coord( UnitMath.negate(r), env ) + ");" );
            writer.println(
              getFullContext() + "translate(" +
              coord( UnitMath.negate( x ), env ) + ", " +
              coord( UnitMath.negate( y ), env ) + ");" );
            rotated = true;
          }
          catch ( NumericException ne )
          {
            System.err.println("HTMLRenderer.makeRotate: " +
                               "Numeric Exception:\n   " + ne );

            // The state was already saved, so report it as rotated.
            rotated = true;
          }
        }
      }
      catch( ConformanceException ce )
      {
        // These failures happen before any save is written, so false is returned and no restore
        // follows.
        System.err.println("HTMLRenderer.makeRotate: " +
                           "Conformance Exception:\n   " + ce );
      }
      catch ( NumericException ne )
      {
        System.err.println("HTMLRenderer.makeRotate: " +
                           "Numeric Exception:\n   " + ne );
      }
      catch ( OverlapException oe )
      {
        System.err.println("HTMLRenderer.makeRotate: " +
                           "Numeric Exception:\n   " + oe );
      }
    }
    
    return rotated;
  }

  @Override
  public void setAntialiased( boolean flag )
  {
    // Can't control this.
  }

  @Override
  public void setAntialiasedText( boolean flag )
  {
    // Can't control this.
  }

  @Override
  public void setColor( CalriraColor c )
  {
    super.setColor( c );
    // Stroke and fill styles are set to the same color in one chained assignment.
    String jsColor = getCSSColor( c );

    writer.println(
      getFullContext() + "strokeStyle=" +
      getContext() + ".fillStyle=\"" + jsColor + "\";" );
  }

  @Override
  public void setFont( String fontName, int styleCode, Unit ptSize )
  {
    super.setFont( fontName, styleCode, ptSize );
    // Bit 1 is bold, bit 2 is italic.
    String style = ((styleCode & 1) == 0 ? "" : "bold ") +
      ((styleCode & 2) == 0 ? "" : "italic ");
    
    writer.println( getFullContext() + "font = \"" + style +
                    coord( ptSize, env ) + "px " +
                    normalizeFontName(fontName) + "\";"  );
  }

  @Override
  public void setStroke( Unit strokeWidth )
  {
    super.setStroke( strokeWidth );
    writer.println(
      getFullContext() + "lineWidth = " + coord( strokeWidth, env ) + ";" );
  }

  @Override
  public void setAlpha( double alpha )
  {
    super.setAlpha( alpha );
    // Alpha is written as a raw number, not through coord.
    writer.println( getFullContext() + "globalAlpha = " + alpha + ";" );
  }

  /**
   * Set the background color of the graphics by filling the whole drawing
   * area with it.
   */
  @Override
  public void setBackgroundColor( CalriraColor c )
  {
    super.setBackgroundColor( c );
    // The current color is kept so that, after the whole drawing area is filled with c, stroke and
    // fill styles go back to it.
    CalriraColor saveColor = getColor();
    setColor( c );

    writer.println(
      getFullContext() + "fillRect(0, 0, " + coord( width, env ) + "," +
      coord( height, env ) + ");" );
    
    setColor( saveColor );
  }

  /*********
  * Clips *
  *********/

  @Override
  public void clip( ClippableGraphicsExpression shape )
  {
    // The shape's path is built after a fresh beginPath and clipped with even-odd; a shape that is
    // not supported or fails still gets the beginPath but no clip.
    boolean shapeReady = false;
    
    writer.println( getFullContext() + "beginPath();" );

    BoundingBox bbox = shape.getBoundingBox();
    
    if ( shape instanceof RectangleExpression )
    {
      writer.println( getFullContext() + "rect(" +
        coord( bbox.getLeft(), env ) + "," +
        coord( bbox.getTop(), env ) + "," +
        coord( bbox.getWidth(), env ) + "," +
        coord( bbox.getHeight(), env ) + ");" );
      shapeReady = true;
    }

    else if ( shape instanceof EllipseExpression )
    {
      BoundingBox ellipseBox = ((EllipseExpression) shape).getBoundingBox();
      String ellipse =
        makeEllipseString( ellipseBox.getLeft(), ellipseBox.getTop(),
          ellipseBox.getWidth(), ellipseBox.getHeight() );
      if ( ellipse != null )
      {
        writer.print( ellipse );
        shapeReady = true;
      }
    }
    
    else if ( shape instanceof PolyShapeExpression )
    {
      PolyShapeExpression ps = (PolyShapeExpression) shape;
      
      // Get a new list of points
      String polyStr = makePolyString( ps.getPointList(), true );
      if (polyStr != null )
      {
        writer.print( polyStr );
        shapeReady = true;
      }
    }

    else if ( shape instanceof GeneralPathExpression )
    {
      String gps = makeGeneralPathString( (GeneralPathExpression) shape );
      if ( gps != null )
      {
        writer.print( gps );
        shapeReady = true;
      }
    }
    
    else
      System.err.println( "HTMLRenderer.clip:  Cannot clip to " +
        shape.getExpressionType() );
    
    if ( shapeReady )
      writer.println( getFullContext() + "clip(\"evenodd\");" );
  }
  
  @Override
  public void saveClip()
  {
    // Canvas save and restore also cover the matrix, styles and line width; transformSaveStack is
    // not touched.
    writer.println( getFullContext() + "save();" );
  }

  @Override
  public void restoreClip()
  {
    writer.println( getFullContext() + "restore();" );
  }
  
  /*********
  *  Misc  *
  *********/
  
  private String getID()
  {
    // When id is null, "canvas1" names the element, its script variable and the draw function
    // suffix, so an id of "chart" gives drawchart().
    return id == null ? "canvas1" : id;
  }
  
  private String getImageID()
  {
    // Canvas id followed by the image counter, for example canvas10 for the first image.
    return getID() + imgNum;
  }
  
  private String getContext()
  {
    // Always "c"; the preamble's scale line also writes that name literally.
    if ( context == null )
      context = "c";
    
    return context;
  }
  
  private String getFullContext()
  {
    if ( fullContext == null )
      fullContext = "\t\t\t" + getContext() + ".";
    
    return fullContext;
  }
  
  /** Generate the full HTML TITLE element including the TITLE tags for the
      current title string of the renderer. */
  private String getHTMLTitle()
  {
    // The title is HTML-encoded and falls back to "Calrira Graphics" when it is null.
    return "<TITLE>" +
          SGMLUtils.HTMLEncode(title == null ? "Calrira Graphics" : title) +
          "</TITLE>";
  }
  
  @Override
  protected String coord( Unit u, Environment env )
  {
    String str;
    
    try
    {
      // Inch-conformal lengths are scaled by resolution, so 1 inch becomes 72; other units are
      // formatted as they are, and a failure yields an empty string.
      if ( UnitMath.areConformal( u, GraphicsUtils.getInch(env) ) )
        str = format( UnitMath.multiply( u, resolution ), env );
      else
        str = format( u, env );
    }
    catch ( NumericException ne )
    {
      env.outputln(
        "HTMLRenderer:  Numeric exception when writing coordinates:\n  " + ne );
      
      str = "";
    }
    
    return str;
  }
  
  /**
   * Same conversion, then rounded to a whole number: 2.3 inches becomes 165.6 and then 166; used
   * for the canvas width and height attributes.
   */
  protected String intCoord( Unit u, Environment env )
  {
    String str;
    
    try
    {
      if ( UnitMath.areConformal( u, GraphicsUtils.getInch(env) ) )
        u = UnitMath.multiply( u, resolution );
      
      str = UnitMath.toString( UnitMath.round( u ), env.getDimensionManager() );
    }
    catch ( NumericException ne )
    {
      env.outputln(
        "HTMLRenderer:  Numeric exception when writing coordinates:\n  " + ne );
      
      str = "";
    }
    catch ( ConformanceException ce )
    {
      env.outputln( "HTMLRenderer.intCoord:  Unit had unexpected dimensions" );
      str = "";
    }
    
    return str;
  }

  protected String qIntCoord( Unit u, Environment env )
  {
    // Quoted for use as an HTML attribute value, for example "144".
    return "\"" + intCoord( u, env ) + "\"";
  }
}
