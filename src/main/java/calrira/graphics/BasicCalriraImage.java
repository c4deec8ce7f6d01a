/*
 * Wraps an AWT Image that may still be loading and acts as its own ImageObserver. getWidth and
 * getHeight block on the image's monitor until the toolkit reports the size. imageUpdate, which
 * the loader calls, sets the error flag and calls notifyAll to wake them. Pixel access, copying
 * and writing throw NotSupportedException, while resize wraps a scaled instance.
 */
package calrira.graphics;

import calrira.expr.Environment;
import calrira.expr.CalriraSecurityException;
import calrira.expr.NotSupportedException;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

/** This class represents an image loaded from a remote URL, to be incorporated
 * into a GraphicsView. */

public class BasicCalriraImage implements CalriraImage<Image>, ImageObserver {

   /**
    * Set by imageUpdate on ERROR or ABORT; once it is true, both size getters report 0.
    */
   private boolean error = false;
   private Image image;
   private String location;

   public BasicCalriraImage(Image inImage, String inLocation) {
      image = inImage;
      location = inLocation;
   }

   public int getWidth()
   {
      if (error || image == null) {
         return 0;
      }
      synchronized(image) {
         // Passing this as observer keeps the toolkit loading and calling imageUpdate, and -1
         // means the width is not known yet. An interrupt is ignored and the wait resumes.
         while (!error && image.getWidth(this) == -1) {
            try {
               image.wait();
            } catch (InterruptedException ex) {
            }
         }
      }
      return error ? 0 : image.getWidth(this);
   }

   public int getHeight()
   {
      if (error || image == null) {
         return 0;
      }
      synchronized(image) {
         while (!error && image.getHeight(this) == -1) {
            try {
               image.wait();
            } catch (InterruptedException ex) {
            }
         }
      }
      return error ? 0 : image.getHeight(this);
   }

   public Image getImage() {
      return image;
   }

   public int getPixelPacked(int x, int y) throws NotSupportedException {
      throw new NotSupportedException("BasicCalriraImage:  This image (and your Java platform) does not seem to allow manipulation of individual pixels in an image.", null);
   }

   public void setPixelPacked(int x, int y, int packedPixel) throws NotSupportedException {
      throw new NotSupportedException("BasicCalriraImage:  This image (and your Java platform) does not seem to allow manipulation of individual pixels in an image.", null);
   }

   public void makeARGB() {
      // Nothing to do here;
   }

   public void makeMono() {
      // Nothing to do here;
   }

   public CalriraImage<Image> copy() throws NotSupportedException {
      throw new NotSupportedException("BasicCalriraImage:  This image (and your Java platform) does not seem to allow copying of an image.", null);
   }

   public void write(OutputStream out, String type, Environment env)
      throws IOException, NotSupportedException, CalriraSecurityException {
      throw new NotSupportedException("BasicCalriraImage:  Your Java implementation does not seem to support writing of images.  Image will not be written to '" + out + "' .", null);
   }

   public ImageObserver getImageObserver() {
      return this;
   }

   @Override
   public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height)
   {
      // A failed load must still wake the waiters, or getWidth and getHeight would wait forever;
      // returning false ends the updates.
      if ((infoflags & (ImageObserver.ERROR | ImageObserver.ABORT)) != 0) {
         // Image error or abort
         error = true;
         System.err.println("Error when loading image.");
         synchronized (image) {
            image.notifyAll();
         }
      } else if ((infoflags & ImageObserver.ALLBITS) == 0) {
         // Not aborted; wake waiters once a dimension is known
         if ((width != -1) || (height != -1)) {
            synchronized (image) {
               image.notifyAll();
            }
         }
         // Returning true asks for more updates. Once ALLBITS is set, control falls through to
         // return false below and the updates stop.
         return true;
      }

      // Stop receiving this notification
      return false;
   }

   public String getSource() {
      return location;
   }

   @Override
   public CalriraImage<Image> resize(int newWidth, int newHeight)
   {
      // Scales with SCALE_AREA_AVERAGING and returns a new wrapper that keeps the same source
      // location, so getSource still names the original.
      return new BasicCalriraImage(image.getScaledInstance(newWidth,
         newHeight, Image.SCALE_AREA_AVERAGING), location);
   }

   // For regression testing
   public static void main(String[] argv) {
      String location = "https://images.example/sample.gif";

      // A first command-line argument replaces the default URL.
      if (argv.length > 0) {
         location = argv[0];
      }

      try {
         URL u = new URL(location);
         System.out.println("Loading " + u);
         Toolkit t = Toolkit.getDefaultToolkit();

         Image image = t.getImage(u);
         BasicCalriraImage theImage = new BasicCalriraImage(image, location);

         // Blocks until the size is known, and prints 0 x 0 if loading failed.
         System.out.println(theImage.getWidth() + " x " + theImage.getHeight());
      } catch (MalformedURLException e) {
         System.out.println(e);
      }
   }

}
