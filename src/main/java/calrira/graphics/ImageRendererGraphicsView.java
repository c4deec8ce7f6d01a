package calrira.graphics;

import calrira.errors.ConformanceException;
import calrira.expr.Environment;
import calrira.expr.CalriraSecurityException;
import calrira.numeric.NumericException;
import calrira.numeric.OverlapException;
import calrira.units.Unit;
import calrira.units.UnitMath;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageOutputStream;

/**
 * This delivers graphics output to an image file (or a BufferedImage) in one
 * of the formats that Java's ImageIO supports.
 *
 */

public class ImageRendererGraphicsView extends AWTGraphicsView {

   private boolean renderBackgroundTransparent;
   private int width;
   private int height;
   private BoundingBox bbox;
   private Unit resolution;
   private Object outTo;
   private String format;
   private BufferedImage image;
   
   public ImageRendererGraphicsView(Environment env, ImageFileArguments iArgs) throws CalriraSecurityException
   {
      // Only the size, target, format and transparency are used. Insets, title and id are ignored
      // by this renderer.
      this(env, iArgs.width, iArgs.height, iArgs.outTo, iArgs.format, iArgs.backgroundTransparent);
   }
   
   private ImageRendererGraphicsView(Environment env, Unit width, Unit height, Object outTo, String format, boolean backgroundTransparent) throws CalriraSecurityException
   {
      super(env);

      renderBackgroundTransparent = backgroundTransparent;

      // Get width and height of desired image.
      try {
         // Both dimensions are rounded to whole pixels.
         this.width = UnitMath.getNearestIntValue(width);
         this.height = UnitMath.getNearestIntValue(height);
      }
      catch (NumericException nfe) {
         // If either dimension cannot be converted, both fall back to 640 by 480.
         env.outputln("ImageRenderer:  Invalid dimensions passed in.  Defaulting.");
         this.width = 640;
         this.height = 480;
      }
      
      try {
         this.bbox = new BoundingBox(0, 0, this.width, this.height);
      }
      catch (ConformanceException shouldntHappen) { }
      catch (NumericException shouldntHappen) { }
      catch (OverlapException shouldntHappen) { }

      
      
      
      // Set resolution to 72/inch.
      resolution = GraphicsUtils.get72PerInch(env);

      this.outTo = outTo;

      // Try to make sure the user is allowed to write to the file
      if (outTo instanceof File) {
         // The write permission is checked at construction, before any rendering can write the
         // file.
         env.getSecurityHelper().checkWrite((File) outTo);
      }

      this.format = format;
      // If no format was specified, try to guess from the filename.
      if (format == null) {
         // A format is guessed only for a File. Any other target keeps a null format.
         if (outTo instanceof File)
            this.format = GraphicsUtils.guessFormat(outTo, env);
      }

      if (outTo instanceof BufferedImage) {
         // When drawing into a caller's BufferedImage, the pixel size and background fill still
         // come from the width and height arguments, not from the image's own size.
         image = (BufferedImage) outTo;
      } else {
         // A transparent background needs the alpha channel of TYPE_INT_ARGB. TYPE_INT_RGB has
         // none.
         if (renderBackgroundTransparent)
            image = new BufferedImage(this.width, this.height, BufferedImage.TYPE_INT_ARGB);
         else image = new BufferedImage(this.width, this.height, BufferedImage.TYPE_INT_RGB);
      }

      // Initialize the renderer.
      setGraphics(image.getGraphics());
   }

   /**
    * Overridden to fill the background with the given colour
    */
   public void setBackgroundColor(CalriraColor c) {
      super.setBackgroundColor(c);
      // When the background is transparent, the fill is skipped so the alpha channel stays clear.
      if (!renderBackgroundTransparent) {
         Color formerColor = g.getColor();
         g.setColor(new Color(c.getPacked(), true));
         g.fillRect(0, 0, width, height);
         g.setColor(formerColor);
      }
   }

   public Unit getDeviceResolution() {
      return resolution;
   }

   public BoundingBox getRendererBoundingBox() {
      return bbox;
   }

   public void drawableModified() {
      if (child != null)
         child.drawableModified();

      doRender();
   }

   private void doRender() {
      // The whole image is refilled on every render, so output from earlier renders is
      // overwritten.
      if (!renderBackgroundTransparent) {
         // Save old color
         Color formerColor = g.getColor();
         CalriraColor bgcolor = getBackgroundColor();
         Color javaBgColor = (bgcolor == null ? Color.white : new Color(bgcolor.getPacked(), true));
         g.setColor(javaBgColor);
         g.fillRect(0, 0, width, height);
         // reset old color.
         g.setColor(formerColor);
      }
      
      //we're going to write this out now.
      g.setColor(Color.black);
      // The paint must finish before the image is encoded, otherwise a blank or partial image is
      // written.
      paintRequested();

      ImageOutputStream ostream = null;
      try {
         // A BufferedImage target has already been drawn into directly.
         if (! (outTo instanceof BufferedImage)) {
            // No format (guessFormat has warned): nothing is written.
            if (format == null)
               return;
            // ImageIO returns null when no output stream provider handles this target type.
            ostream = ImageIO.createImageOutputStream(outTo);
            if (ostream == null) {
               env.outputln("ImageRenderer: Got null output stream.");
            } else {
               // Writes out the image using any registered ImageWriter that
               // supports the given format.
               if (!ImageIO.write(image, format, ostream))
                  env.outputln("ImageRenderer: No image writer found for format \"" + format + "\".");
            }
         }
      } catch (IOException ioe) {
         env.outputln("ImageRendererGraphicsView.doRender:  IO error:\n  " + ioe);
      } finally {
         // The stream is closed even after a write failure. Close errors are reported, not thrown.
         if (ostream != null) {
            try {
               ostream.close();
            } catch (IOException ioe) {
               env.outputln("ImageRendererGraphicsView.doRender:  IO error on close:\n  " + ioe);
            }
         }
      }
   }

   public void rendererResized() {
      // This is forwarded upward only. The image buffer keeps its original size.
      if (parent != null)
         parent.rendererResized();
   }
}
