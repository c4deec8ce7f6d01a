package calrira.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;

import calrira.errors.ConformanceException;
import calrira.errors.NotRealException;
import calrira.expr.Environment;
import calrira.expr.GraphicsExpression;
import calrira.graphics.BasicCalriraColor;
import calrira.graphics.BoundingBox;
import calrira.graphics.ClippableGraphicsExpression;
import calrira.graphics.Coord;
import calrira.graphics.CoordinateTransformer;
import calrira.graphics.DrawableModifiedListener;
import calrira.graphics.EllipseExpression;
import calrira.graphics.EllipticalArcPathSegment;
import calrira.graphics.CalriraColor;
import calrira.graphics.CalriraImage;
import calrira.graphics.CalriraPoint;
import calrira.graphics.CalriraPointList;
import calrira.graphics.GeneralPathExpression;
import calrira.graphics.GraphicsUtils;
import calrira.graphics.GraphicsView;
import calrira.graphics.IntRectangle;
import calrira.graphics.PaintRequestListener;
import calrira.graphics.PathSegment;
import calrira.graphics.PolyShapeExpression;
import calrira.graphics.PrintRequestListener;
import calrira.graphics.RectangleExpression;
import calrira.numeric.NumericException;
import calrira.units.Unit;
import calrira.units.UnitMath;

/** Class to implement the Android-specific functionality for
 *  rendering graphics onto a Canvas. */
public class AndroidGraphicsRenderer implements GraphicsView {

   /**
    * The platform-specific object into which to render
    * graphics.
    */
   private Canvas canvas;


   private PaintRequestListener paintListener = null;
   private PrintRequestListener printListener = null;

   private CalriraColor color = BasicCalriraColor.BLACK;
   private CalriraColor background = BasicCalriraColor.WHITE;

   private GraphicsView parent = null;
   private GraphicsView child = null;

   private BoundingBox bbox = null;

   private DrawableModifiedListener dmListener;

   private RectF ellipse;

   private Paint drawPaint;
   private Paint fillPaint;
   private Paint bitmapPaint;
   private Paint textPaint;

   private double globalAlpha;

   /** The environment in which to do calculations */
   private Environment env;

   /** The resolution of the device */
   private Unit resolution;

   /**
    * Constructor
    */
   public AndroidGraphicsRenderer(Context context, Environment env, Unit resolution, DrawableModifiedListener dmListener) {
      this.dmListener = dmListener;
      ellipse = new RectF();
      globalAlpha = 1.0;
      // All paints start opaque black, matching the initial color field. Strokes use butt caps and
      // mitred joins.
      drawPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      drawPaint.setStyle(Paint.Style.STROKE);
      drawPaint.setColor(0xff000000);
      drawPaint.setStrokeCap(Paint.Cap.BUTT);
      drawPaint.setStrokeJoin(Paint.Join.MITER);
      fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      fillPaint.setStyle(Paint.Style.FILL);
      fillPaint.setColor(0xff000000);
      bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      bitmapPaint.setStyle(Paint.Style.FILL);
      bitmapPaint.setColor(0xff000000);
      textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      textPaint.setStyle(Paint.Style.FILL);
      textPaint.setColor(0xff000000);

      this.env = env;
      this.resolution = resolution;
   }


   public void setCanvas( Canvas c ) {
      this.canvas = c;
   }

   public void setBoundingBox( BoundingBox bbox ) {
      this.bbox = bbox;
   }

   /** Set the object that is notified when the renderer needs to fully repaint */
   public void setPaintRequestListener(PaintRequestListener prl) {
      this.paintListener = prl;
   }


   /** Return the object that is notified when the renderer needs to fully repaint */
   public PaintRequestListener getPaintRequestListener() {
      return paintListener;
   }


   /** Set the object that is notified when the renderer needs to print */
   public void setPrintRequestListener(PrintRequestListener prl)  {
      this.printListener = prl;
   }


   /** Return the object that is notified when the renderer needs to print */
   public PrintRequestListener getPrintRequestListener() {
      return printListener;
   }


   /** Return the parent view */
   public GraphicsView getParentView() {
      return parent;
   }


   /** Return the child view */
   public GraphicsView getChildView() {
      return child;
   }


   /** Set the parent view, and make this its child */
   public void setParentView(GraphicsView parent) {
      this.parent = parent;
      // The identity check stops the mutual set calls from recursing forever, since each side
      // links back only when it is not already linked. parent must not be null.
      if (this.parent.getChildView() != this)
         this.parent.setChildView(this);
   }


   /** Set the child view, and make this its parent */
   public void setChildView(GraphicsView child) {
      this.child = child;
      // Same mutual-link guard as setParentView. child must not be null.
      if (this.child.getParentView() != this)
         this.child.setParentView(this);
   }


   /**
    * Draw a line
    *
    * @param x1 The X coordinate of the first endpoint
    * @param y1 The Y coordinate of the first endpoint
    * @param x2 The X coordinate of the second endpoint
    * @param y2 The Y coordinate of the second endpoint
    */
   public void drawLine(Unit x1, Unit y1, Unit x2, Unit y2) {
      // Every drawing call does nothing when no renderer bounding box has been set. X coordinates
      // are resolved against the width and Y coordinates against the height.
      BoundingBox bb = getRendererBoundingBox();
      if (bb != null) {
         Unit h = bb.getHeight();
         Unit w = bb.getWidth();
         Unit res = getDeviceResolution();
         try {
            canvas.drawLine(Coord.getFloatCoord(x1, w, res),
                              Coord.getFloatCoord(y1, h, res),
                              Coord.getFloatCoord(x2, w, res),
                              Coord.getFloatCoord(y2, h, res), drawPaint);
         } catch (NumericException ne) {
            // Numeric failures are logged and the shape is skipped. The exception is not
            // propagated to the caller.
            System.err.println("AndroidGraphicsView.drawLine:  NumericException:\n  " + ne);
         }
      }
   }



   /**
    * Draw a rectangle
    *
    * @param x1 The X coordinate of the upper-left corner
    * @param y1 The Y coordinate of the upper-left corner
    * @param width The width of the rectangle.
    * @param height The height of the rectangle.
    * @param filled True if the rectangle should be filled, false if outlined.
    */
   public void drawRectangle(Unit x1, Unit y1, Unit width, Unit height, boolean filled) {
      BoundingBox bb = getRendererBoundingBox();
      if (bb != null) {
         Unit h = bb.getHeight();
         Unit w = bb.getWidth();
         Unit res = getDeviceResolution();
         try {
            // Canvas.drawRect takes opposite corners, not a size, so the far corner is computed as
            // origin plus extent. A negative width or height gives a reversed rectangle.
            Unit ux2 = UnitMath.add(x1, width);
            Unit uy2 = UnitMath.add(y1, height);

            float fx1 = Coord.getFloatCoord(x1, w, res);
            float fy1 = Coord.getFloatCoord(y1, h, res);
            float fx2 = Coord.getFloatCoord(ux2, w, res);
            float fy2 = Coord.getFloatCoord(uy2, h, res);

            if (filled)
               canvas.drawRect( fx1, fy1, fx2, fy2, fillPaint );
            else
               canvas.drawRect( fx1, fy1, fx2, fy2, drawPaint );
         } catch (ConformanceException ce) {
            System.err.println("AndroidGraphicsView.drawRectangle:  ConformanceException:\n  " + ce);
         } catch (NumericException ne) {
            System.err.println("AndroidGraphicsView.drawRectangle:  NumericException:\n  " + ne);
         }
      }
   }



   /**
    * Draw an ellipse
    *
    * @param x1 The X coordinate of the upper-left of the bounding rectangle
    * @param y1 The Y coordinate of the upper-left of the bounding rectangle
    * @param width The width of the ellipse.
    * @param height The height of the ellipse.
    * @param filled True if the ellipse should be filled, false if outlined.
    */
   public void drawEllipse(Unit x1, Unit y1, Unit width, Unit height, boolean filled) {
      BoundingBox bb = getRendererBoundingBox();
      if (bb != null) {
         Unit h = bb.getHeight();
         Unit w = bb.getWidth();
         Unit res = getDeviceResolution();
         try {
            // The single RectF is reused across calls. The lock keeps two concurrent calls from
            // overwriting its corners between set and drawOval.
            synchronized (ellipse) {
               Unit x2 = UnitMath.add(x1, width);
               Unit y2 = UnitMath.add(y1, height);
               ellipse.set(Coord.getFloatCoord(x1, w, res),
                              Coord.getFloatCoord(y1, h, res),
                              Coord.getFloatCoord(x2, w, res),
                              Coord.getFloatCoord(y2, h, res));

               if (filled)
                  canvas.drawOval( ellipse, fillPaint );
               else
                  canvas.drawOval( ellipse, drawPaint );
            }
         } catch (NumericException ne) {
            System.err.println("AndroidGraphicsView.drawEllipse:  NumericException:\n  " + ne);
         } catch (ConformanceException ce) {
            System.err.println("AndroidGraphicsView.drawEllipse:  ConformanceException:\n  " + ce);
         }
      }
   }


   /**
    * Draw a polygon (filled or open polyline)
    *
    * @param points  A list of points for the polygon
    * @param closed  True if the polygon should be closed by connecting the last point
    *      in the list and the first, or false if it should be
    *      drawn as a polyline.
    * @param filled  True if the polygon should be filled in, or false if it should be
    *      simply outlined.
    */
   public void drawPoly(CalriraPointList points, boolean closed, boolean filled) {
      Path path = makePolyPath( points, closed );
      if (path != null) {
         if (filled)
            canvas.drawPath( path, fillPaint );
         else
            canvas.drawPath( path, drawPaint );
      }
   }


   /**
    * Draws a general path.
    *
    * @param filled Whether the path should be filled (true) or simply outlined (false)
    */
   public void drawGeneralPath(GeneralPathExpression gp, boolean filled) {
      Path path = makeGeneralPath( gp );

      if (path != null) {
         if (filled)
            canvas.drawPath( path, fillPaint );
         else
            canvas.drawPath( path, drawPaint );
      }

   }


   /** Utility routine that converts a list of points to an Android Path
    *
    *  @param points  The points to use for the shape
    *  @param closed  Whether the polyshape should be closed, for closed polygons
    *                 it's usually "true"
    */
   private Path makePolyPath(CalriraPointList points, boolean closed) {
      BoundingBox bb = getRendererBoundingBox();
      if (bb != null) {
         Unit h = bb.getHeight();
         Unit w = bb.getWidth();
         Unit res = getDeviceResolution();

         try {
            int size = points.getPointCount();

            // A list with fewer than two points makes no path, so nothing is drawn or clipped.
            if (size >= 2) {
               Path path = new Path();

               CalriraPoint point = points.getPoint(0);
               path.moveTo(Coord.getFloatCoord(point.getX(), w, res),
                              Coord.getFloatCoord(point.getY(), h, res));

               for (int i = 1; i < size; i++) {
                  point = points.getPoint(i);
                  path.lineTo(Coord.getFloatCoord(point.getX(), w, res),
                                 Coord.getFloatCoord(point.getY(), h, res));
               }

               // Closing adds the segment from the last point back to the first.
               if (closed)
                  path.close();

               return path;
            }

         } catch (NumericException ne) {
            System.err.println("AndroidGraphicsView.drawPoly:  NumericException:\n  " + ne);
         }
      }

      return null;
   }


   /**
    * Converts a general path to an Android Path.
    * @param path The general path object to convert
    * @return null if there is no renderer bounding box or a numeric error
    *         occurred, or the converted Path if successful.
    */
   private Path makeGeneralPath(GeneralPathExpression path) {
      BoundingBox bb = getRendererBoundingBox();
      if (bb != null) {
         Unit h = bb.getHeight();
         Unit w = bb.getWidth();
         Unit res = getDeviceResolution();

         try {
            int segments = path.getSegmentCount();

            Path gp = new Path();
            // With even-odd filling, overlapping subpaths such as an oval inside another shape
            // leave holes where they overlap.
            gp.setFillType( Path.FillType.EVEN_ODD );

            for (int i = 0; i < segments; i++) {
               PathSegment seg = path.getSegment(i);

               String segType = seg.getSegmentType();

               if (segType == "line") {
                  CalriraPoint p2 = seg.getPoint(0);
                  gp.lineTo(Coord.getFloatCoord(p2.getX(), w, res),
                                    Coord.getFloatCoord(p2.getY(), h, res)     );
               }
               else if (segType == "moveTo") {
                  CalriraPoint p2 = seg.getPoint(0);
                  gp.moveTo(Coord.getFloatCoord(p2.getX(), w, res),
                                    Coord.getFloatCoord(p2.getY(), h, res)   );
               }
               else if (segType == "quadratic") {
                  CalriraPoint c1 = seg.getPoint(0);
                  CalriraPoint p2 = seg.getPoint(1);
                  gp.quadTo(Coord.getFloatCoord(c1.getX(), w, res),
                                    Coord.getFloatCoord(c1.getY(), h, res),
                                    Coord.getFloatCoord(p2.getX(), w, res),
                                    Coord.getFloatCoord(p2.getY(), h, res)  );
               }
               else if (segType == "cubic") {
                  CalriraPoint c1 = seg.getPoint(0);
                  CalriraPoint c2 = seg.getPoint(1);
                  CalriraPoint p2 = seg.getPoint(2);
                  gp.cubicTo(Coord.getFloatCoord(c1.getX(), w, res),
                                    Coord.getFloatCoord(c1.getY(), h, res),
                                    Coord.getFloatCoord(c2.getX(), w, res),
                                    Coord.getFloatCoord(c2.getY(), h, res),
                                    Coord.getFloatCoord(p2.getX(), w, res),
                                    Coord.getFloatCoord(p2.getY(), h, res) );
               }
               else if (segType == "ellipse") {
                  CalriraPoint topLeft = seg.getPoint(0);
                  CalriraPoint bottomRight = seg.getPoint(1);
                  RectF e = new RectF( Coord.getFloatCoord( topLeft.getX(), w, res ),
                                                  Coord.getFloatCoord( topLeft.getY(), h, res ),
                                                  Coord.getFloatCoord( bottomRight.getX(), w, res ),
                                                  Coord.getFloatCoord( bottomRight.getY(), h, res )   );

                  gp.addOval(e, Path.Direction.CCW);
               }
               else if (segType == "ellipticalArc") {
                  // For this segment type, points 2 and 3 hold the corners of the ellipse's
                  // bounding box. The angles come from the attached ArcData.
                  CalriraPoint topLeft = seg.getPoint(2);
                  CalriraPoint bottomRight = seg.getPoint(3);

                  Unit left = topLeft.getX();
                  Unit top = topLeft.getY();
                  Unit right = bottomRight.getX();
                  Unit bottom = bottomRight.getY();
                  EllipticalArcPathSegment.ArcData ad =
                     (EllipticalArcPathSegment.ArcData) seg.getExtraData();
                  RectF rect = new RectF( Coord.getFloatCoord( left, w, res ),
                                                  Coord.getFloatCoord( top, h, res ),
                                                  Coord.getFloatCoord( right, w, res ),
                                                  Coord.getFloatCoord( bottom, h, res )
                                                );

                  // Angles are negated because the y axis points down.
                  gp.arcTo( rect, -(float) Math.toDegrees(ad.startAngle),
                                -(float) Math.toDegrees(ad.angularExtent),
                                false);
               }
               else if (segType == "close") {
                  gp.close();
               }
               else {
                  // Unknown segment types are skipped rather than failing. The rest of the path is
                  // still built and returned.
                  System.err.println("AndroidGraphicsView.drawGeneralPath:  unhandled segment type " +
            segType);
               }
            }

            return gp;
         } catch (NumericException ne) {
            System.err.println("AndroidGraphicsView.drawGeneralPath:  NumericException:\n  " + ne);
         }
      }

      return null;
   }


   /**
    * Draws an image.
    * @param img The image to draw.
    * @param left The left (X coordinate) to draw the image at.
    * @param top The top (Y coordinate) to draw the image at.
    * @param width The width of where to draw the image.
    * @param height The height of where to draw the image.
    * @param portion The portion of the source image to draw.  If this is
    *                null, the entire source image is drawn.  Otherwise,
    *                this specifies the portion of the image to draw.
    */
  public void drawImage(CalriraImage img, Unit left, Unit top, Unit width, Unit height,
         IntRectangle portion) {
      BoundingBox bb = getRendererBoundingBox();
      if (bb != null) {
         Unit h = bb.getHeight();
         Unit w = bb.getWidth();
         Unit res = getDeviceResolution();
         try {
            // A null portion means the whole bitmap is the source. The source rectangle is in
            // image pixels, while the destination is in device coordinates.
            Rect src = (portion == null) ? null :
                        new Rect( portion.left, portion.top, portion.right, portion.bottom );

            Unit right = UnitMath.add(left, width);
            Unit bottom = UnitMath.add(top, height);

            RectF dst = new RectF( Coord.getFloatCoord(left, w, res),
                                              Coord.getFloatCoord(top, h, res),
                                              Coord.getFloatCoord(right, w, res),
                                              Coord.getFloatCoord(bottom, h, res) );

            // The image object must be an Android Bitmap, or this cast throws ClassCastException.
            canvas.drawBitmap( (Bitmap) img.getImage(), src, dst, bitmapPaint);
         } catch (ConformanceException ce) {
            System.err.println("AndroidGraphicsView.drawImage:  ConformanceException:\n  " + ce);
         } catch (NumericException ne) {
            System.err.println("AndroidGraphicsView.drawImage:  NumericException:\n  " + ne);
         }
      }
   }


   /** Get the color in which to draw all objects */
   public CalriraColor getColor() {
      // With no color set, the fill paint's packed color is reported if a canvas exists, and black
      // otherwise.
      return (color == null) ? ((canvas != null) ?
                     (new BasicCalriraColor( fillPaint.getColor() )) :
                     BasicCalriraColor.BLACK) :
                   color;
   }


   /** Set the color to render. */
   public void setColor(CalriraColor c) {
      this.color = c;
      updatePaints();
   }


   /** Set the global alpha value to apply to subsequent drawing */
   public void setAlpha(double alpha) {
      globalAlpha = alpha;
      updatePaints();
   }


   /**
    * Pushes the current color and global alpha into every paint, so all later drawing picks up
    * both. This must run after either value changes.
    */
   private void updatePaints() {
      int colorWithAlpha;

      // The multiply is skipped at full opacity. Either way, color must be non-null here.
      if (globalAlpha == 1.0) {
         colorWithAlpha = color.getPacked();
      }
      else {
         colorWithAlpha = GraphicsUtils.multiplyAlpha(color, globalAlpha).getPacked();
      }

      fillPaint.setColor(   colorWithAlpha  );
      drawPaint.setColor(   colorWithAlpha  );
      textPaint.setColor(   colorWithAlpha  );
      // The bitmap's colours come from the image itself, so only the alpha is applied. For
      // example, globalAlpha 0.5 gives (int) 127.5 = 127.
      bitmapPaint.setAlpha( (int) (globalAlpha*255.0) );
   }


   /** Get the background color */
   public CalriraColor getBackgroundColor() {
      return background;
   }


   /** Set the color used to clear the renderer ("background color") */
   public void setBackgroundColor(CalriraColor c) {
      this.background = c;

      // With a canvas present, this immediately floods the whole canvas and erases everything
      // drawn so far. Without a canvas, the color is only stored.
      if (canvas != null)
         canvas.drawColor( c.getPacked() );
   }


   /** Set the the font to use for rendering text */
   public void setFont(String fontName, int style, Unit height) {
      BoundingBox bb = getRendererBoundingBox();
      if (bb != null) {
         Unit h = bb.getHeight();
         Unit res = getDeviceResolution();
         try {
            // The font height is resolved against the renderer height, the same way as a Y
            // coordinate.
            float fh = Coord.getFloatCoord(height, h, res);

            // A null family name passes through normalizeFontName unchanged. Names not in the
            // mapping also pass through as given.
            Typeface t =
               Typeface.create( normalizeFontName( fontName ), style );

            textPaint.setTypeface( t );
            textPaint.setTextSize( fh );
         } catch (NumericException ne) {
            System.err.println("AndroidGraphicsView.setFont:  NumericException:\n  " + ne);
         }
      }
   }


   /** Utility function to convert from standard Java-defined font names
    *  to Android font family names. */
   protected String normalizeFontName(String orig) {
      if (orig == null)
         orig = null;
      else if (orig.equalsIgnoreCase("SansSerif") ||
               orig.equalsIgnoreCase("Sans-Serif"))
         orig = "sans-serif";
      else if (orig.equalsIgnoreCase("Serif"))
         orig = "serif";
      else if (orig.equalsIgnoreCase("Monospaced") ||
               orig.equalsIgnoreCase("Monospace"))
         orig = "monospace";

      return orig;
   }


   /** Set the the thickness of the stroke used to draw lines */
   public void setStroke(Unit width) {
      BoundingBox bb = getRendererBoundingBox();
      if (bb != null) {
         Unit h = bb.getHeight();

         // In case the width stated by the user is the
         // same units as the height, we'll try the height
         // as the source dimension.  If the units are not
         // conformal, we'll try the width as the source
         // dimension.
         if (!UnitMath.areConformal(h, width))
            h = bb.getWidth();

         Unit res = getDeviceResolution();
         try {
            drawPaint.setStrokeWidth( Coord.getFloatCoord(width, h, res) );
         } catch (NumericException ne) {
            System.err.println("AndroidGraphicsView.setStroke:  NumericException:\n  " + ne);
         }
      }
   }


   /** Draw the text specified to the surface at the given x and y
    *  coordinates.
    *
    *  @param text  The text to draw
    *  @param x  The X coordinate to draw the text at
    *  @param y  The Y coordinate to draw the text at
    *  @param horizontalAlign The horizontal alignment to use to render the
    *                         text
    *  @param verticalAlign The vertical alignment to use to render the
    *                       text
    *  @param angle The angle with which to rotate the rendered text. */
   public void drawText(String text, Unit x, Unit y,
                        int horizontalAlign, int verticalAlign, Unit angle) {
      BoundingBox bb = getRendererBoundingBox();
      if (bb != null) {
         Unit h = bb.getHeight();
         Unit w = bb.getWidth();
         Unit res = getDeviceResolution();
         try {
            float ofx = Coord.getFloatCoord(x, w, res);
            float ofy = Coord.getFloatCoord(y, h, res);
            float fx = ofx;
            float fy = ofy;

            float sw =  textPaint.measureText( text );

            Paint.FontMetrics fm = textPaint.getFontMetrics();
            float ascent = fm.ascent;
            float descent = fm.descent;

            switch (horizontalAlign ) {
               case 1:  // Left-aligned
                  break;
               case 2:  // Right-aligned
                  fx -= sw;
                  break;
               default: // Centered
                  // Measuring gives the width in device units. For a width of 40, centred text
                  // starts 20 to the left of x and right-aligned text starts 40 to the left.
                  fx -= sw/2.0f;
                  break;
            }

            switch (verticalAlign) {
               case 1:  // y is the top of the text
                  // Android font metrics give a negative ascent and a positive descent. With
                  // ascent -30 and descent 8, this moves the baseline down by 30.
                  fy = fy - ascent;
                  break;
               case 2:  // y is the bottom of the descenders
                  fy -= descent;
                  break;
               case 3:  // y is the baseline
                  break;
               default: // Centered
                  // Using the same metrics (ascent -30, descent 8), the baseline moves down by (30
                  // - 8) / 2 = 11, which centres the glyph box on y.
                  fy += (-ascent - descent)/2.0f;
                  break;
            }

            if (angle == null) {
               canvas.drawText( text, fx, fy, textPaint );
            }
            else {
               // We need to rotate

               double theta = 0.0;

               try {
                  // Counterclockwise angles are positive for the user, but
                  // the canvas rotates clockwise for positive angles, so
                  // the angle is negated.
                  theta = -UnitMath.divideConformal(angle, GraphicsUtils.getDegree( env )).doubleValue();
               } catch (ConformanceException e) {
                  env.outputln("AndroidGraphicsRenderer.drawText: Angle does not " +
                     "have dimensions of angle.");
               } catch (NumericException ne) {
                  env.outputln("AndroidGraphicsRenderer.drawText: Numeric exception:\n  " + ne);
               }

               // Angles within 1E-10 of zero skip the save, rotate and restore round trip.
               if (Math.abs(theta) < 1E-10) {
                  // Draw with no rotation since the angle is 0 anyway.
                  canvas.drawText( text, fx, fy, textPaint );
               }
               else {
                  try {
                     // Save the current transform matrix, whatever it is.
                     canvas.save();

                     // Apply the rotation around the origin of the string.
                     canvas.rotate( (float) theta, ofx, ofy );

                     // Draw the text at x and y.
                     canvas.drawText( text, fx, fy, textPaint );
                  }
                  finally {
                     // Always restore to put the canvas matrix back when
                     // we're done.
                     canvas.restore();
                  }
               }
            }
         } catch (NumericException ne) {
            System.err.println("AndroidGraphicsView.drawText:  NumericException:\n  " + ne);
         }
      }
   }


   /** Transform the drawing by the specified transform */
   public void transform(CoordinateTransformer transformer) {
      try {
         Matrix matrix = new Matrix();
         // The transformer supplies a 3x3 value array for the device resolution. concat composes
         // it with the current matrix rather than replacing it, so it stacks on earlier transforms
         // until a restore.
         matrix.setValues( transformer.getAndroidMatrix(getDeviceResolution()) );
         canvas.concat( matrix );
      } catch (NotRealException e) {
         env.outputln("AndroidGraphicsRenderer.transform: Matrix was not real-valued.");
      } catch (NumericException ne) {
         env.outputln("Graphics2DRenderingDelegate.transform:  numeric exception:\n  " + ne);
         env.outputln("  Transformer was:\n" + transformer.toString(env));
      }
   }


   /** Save the current transform matrix on the transform stack */
   public void saveTransform() {
      // Canvas.save records both the matrix and the clip. This means saveTransform and saveClip
      // push onto one shared stack. Each restore pops both, so saves and restores must be paired
      // in strict nesting order across the two kinds.
      canvas.save();
   }


   /** Remove the top entry on the transform stack and restore the
    *  transform matrix to that value. */
   public void restoreTransform() {
      canvas.restore();
   }


   /** Clip subsequent drawing to the shape specified.  This should
    *  push the clipping shape on the clip stack. */
   public void clip(ClippableGraphicsExpression ge) {
      BoundingBox rbb = getRendererBoundingBox();
      if (rbb != null) {
         Unit h = rbb.getHeight();
         Unit w = rbb.getWidth();
         Unit res = getDeviceResolution();
         try {
            if (ge instanceof RectangleExpression) {
               BoundingBox bbox = ge.getBoundingBox();
               float fx1 = Coord.getFloatCoord( bbox.getLeft(), w, res );
               float fy1 = Coord.getFloatCoord( bbox.getTop(), h, res );
               float fx2 = Coord.getFloatCoord( bbox.getRight(), w, res );
               float fy2 = Coord.getFloatCoord( bbox.getBottom(), h, res );
               canvas.clipRect( fx1, fy1, fx2, fy2 );
            }
            else if (ge instanceof EllipseExpression) {
               // If the expression is an EllipseExpression, clip to the
               // ellipse inscribed in the expression's bounding box.
               BoundingBox ellipseBox = ge.getBoundingBox();
               // If the shape reports no bounding box, the clip falls back to the renderer's own
               // device bounding box.
               if (ellipseBox == null)
                  ellipseBox = bbox;

               Path path = new Path();

               float fx1 = Coord.getFloatCoord( ellipseBox.getLeft(), w, res );
               float fy1 = Coord.getFloatCoord( ellipseBox.getTop(), h, res );
               float fx2 = Coord.getFloatCoord( ellipseBox.getRight(), w, res );
               float fy2 = Coord.getFloatCoord( ellipseBox.getBottom(), h, res );

               RectF clipEllipse = new RectF( fx1, fy1, fx2, fy2 );
               path.addOval( clipEllipse, Path.Direction.CCW );

               // The new clip intersects the current clip, so it can only shrink the drawable area
               // until a matching restoreClip.
               canvas.clipPath( path, Region.Op.INTERSECT );
            }
            else {

               // Shapes that toPath cannot convert give null, and the clip is then left unchanged.
               Path path = toPath( ge );
               if (path != null)
                  canvas.clipPath( path, Region.Op.INTERSECT );
            }
         } catch (NumericException ne) {
            System.err.println("AndroidGraphicsView.clip:  NumericException:\n  " + ne);
         }
      }
   }


   /**
    * Tries to convert the specified clipping shape to a path.
    * @param ge The clipping shape.  Only PolyShapeExpression and
    *           GeneralPathExpression are converted; otherwise null is returned.
    */
   private Path toPath(GraphicsExpression ge) {
      BoundingBox rbb = getRendererBoundingBox();
      if (rbb != null) {
         Unit h = rbb.getHeight();
         Unit w = rbb.getWidth();
         Unit res = getDeviceResolution();

         // Polygon shapes are always closed when used as a clip, whatever their drawn form.
         if (ge instanceof PolyShapeExpression) {
            PolyShapeExpression pse = (PolyShapeExpression) ge;
            CalriraPointList points = pse.getPointList();
            return makePolyPath( points, true );
         }
         else if (ge instanceof GeneralPathExpression) {
            return makeGeneralPath( (GeneralPathExpression) ge );
         }
      }

      return null;
   }


   /** Save the current clipping shape onto the clip stack */
   public void saveClip() {
      canvas.save();
   }


   /** Retrieve the clipping shape from the clip stack */
   public void restoreClip() {
      canvas.restore();
   }


   /** Return the bounding box that reflects the device space
    *  coordinates of the current rendering surface */
   public BoundingBox getRendererBoundingBox() {
      return bbox;
   }


   /** Get the bounding box that reflects the drawable space. */
   public BoundingBox getDrawableBoundingBox() {
      BoundingBox drawableBoundingBox;
      if (parent != null) {
         // The parent view takes precedence over the paint listener. With neither present, the
         // result is null.
         drawableBoundingBox = parent.getDrawableBoundingBox();
      } else if (paintListener != null) {
         drawableBoundingBox = paintListener.getDrawableBoundingBox();
      } else {
         System.err.println("AndroidGraphicsView.getDrawableBoundingBox: error: No parent object!");
         drawableBoundingBox = null;
      }
      return(drawableBoundingBox);
   }


   /** Get the units of the physical resolution. */
   public Unit getDeviceResolution() {
      return resolution;
   }


   /** The drawable should call this to get the parent to call the
    *  repaint() functions of any views within itself. */
   public void paintRequested() {
      // A paint request bubbles up the parent chain first, then reaches this view's own listener.
      if (parent != null)
         parent.paintRequested();

      callPaintListeners();
   }


   /** The drawable should call this to get the parent to print the page */
   public void printRequested() {
      if (parent != null)
         parent.printRequested();

      callPrintListeners();
   }


   /** The child should call this if the _geometry_ of an object itself changes */
   public void drawableModified() {
      // Geometry changes flow downward to the child and then to dmListener. dmListener must
      // therefore be non-null.
      if (child != null)
         child.drawableModified();

      dmListener.drawableModified();
   }


   /** The drawable should call this if the drawable is resized.  This
    *  notifies the parent view, if any. */
   public void rendererResized() {
      if (parent != null)
         parent.rendererResized();
   }


   private void callPaintListeners() {
      if (paintListener != null)
         paintListener.paintRequested( this );
   }


   private void callPrintListeners() {
      if (printListener != null)
         printListener.printRequested();
   }


   /**
    * The text paint is handled separately by setAntialiasedText.
    */
   public void setAntialiased(boolean flag) {
      if (flag) {
         drawPaint.setFlags(   drawPaint.getFlags()   | Paint.ANTI_ALIAS_FLAG );
         fillPaint.setFlags(   fillPaint.getFlags()   | Paint.ANTI_ALIAS_FLAG );
         bitmapPaint.setFlags(   bitmapPaint.getFlags()   | Paint.ANTI_ALIAS_FLAG );
      }
      else {
         drawPaint.setFlags(   drawPaint.getFlags()   & ~Paint.ANTI_ALIAS_FLAG );
         fillPaint.setFlags(   fillPaint.getFlags()   &  ~Paint.ANTI_ALIAS_FLAG );
         bitmapPaint.setFlags(   bitmapPaint.getFlags()   & ~Paint.ANTI_ALIAS_FLAG );
      }
   }

   public void setAntialiasedText(boolean flag) {
      if (flag)
         textPaint.setFlags(   textPaint.getFlags()   | Paint.ANTI_ALIAS_FLAG );
      else
         textPaint.setFlags(   textPaint.getFlags()   & ~Paint.ANTI_ALIAS_FLAG );
   }
}
