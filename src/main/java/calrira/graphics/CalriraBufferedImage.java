/*
 * Wraps a BufferedImage with a source label so image operations can read and write pixels, convert
 * color models, copy, scale and encode it. makeARGB and makeMono replace the held image through
 * changeColorModel, while copy and resize return new wrappers that carry the same label. write
 * picks an image suited to the format and hands it to ImageIO, and the wrapper serves as its own
 * loading observer.
 */
package calrira.graphics;

import calrira.expr.Environment;
import calrira.expr.CalriraSecurityException;
import calrira.expr.NotSupportedException;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * A wrapper class that supports general Java BufferedImages.
 *
 */
public class CalriraBufferedImage implements CalriraImage<BufferedImage>, ImageObserver {

   /**
    * Replaced rather than changed in place by makeARGB and makeMono, so an image taken earlier
    * from getImage keeps the old pixels.
    */
   private BufferedImage bImage;
   private String location;

   public CalriraBufferedImage(BufferedImage image, String location) {
      this.bImage = image;
      this.location = location;
   }

   public int getWidth() {
      return bImage.getWidth();
   }

   public int getHeight() {
      return bImage.getHeight();

   }

   public BufferedImage getImage() {
      return bImage;
   }

   // This gets a pixel in packed integer representation.
   public int getPixelPacked(int x, int y) {
      // Returns the default ARGB value, converted from whatever color model the image uses; x and
      // y must lie inside the image.
      return bImage.getRGB(x,y);
   }

   // This sets a pixel in packed integer representation.
   public void setPixelPacked(int x, int y, int val) {
      bImage.setRGB(x,y,val);
   }


   // Convert an image to ARGB color model.
   public void makeARGB() {
      bImage = changeColorModel(bImage, BufferedImage.TYPE_INT_ARGB);
   }


   // Convert an image to monochrome color model.
   public void makeMono() {
      // Pixels written into a binary image are reduced to its two colors, so later calling
      // makeARGB cannot bring the lost colors back.
      bImage = changeColorModel(bImage, BufferedImage.TYPE_BYTE_BINARY);
   }


   public CalriraImage<BufferedImage> copy() throws NotSupportedException {
      BufferedImage bim = getImage();
      ColorModel colorModel = bim.getColorModel();
      boolean isAlphaPremultiplied = colorModel.isAlphaPremultiplied();
      // copyData(null) allocates a fresh raster, so the copy shares the color model but not the
      // pixel data, and edits to one do not show in the other.
      WritableRaster raster = bim.copyData(null);
      return new CalriraBufferedImage(new BufferedImage(colorModel, raster,
                                    isAlphaPremultiplied, null),
                                    getSource());
   }


   /**
    * Change the color model of the image.
    */
  private static BufferedImage changeColorModel(BufferedImage bImage, int newType) {
      int w = bImage.getWidth();
      int h = bImage.getHeight();
      // Reads every pixel into a row-major ARGB array with scan width w; for a 3x2 image that is
      // six ints, with pixel (x, y) at index y*3+x.
      int[] packedPixels = bImage.getRGB(0, 0, w, h, null, 0, w);
      BufferedImage newImage = new BufferedImage(w, h,
                                                 newType);
      // Writing the same array into an image of the new type lets setRGB convert each ARGB value
      // to that type's pixel format.
      newImage.setRGB(0,0, w, h, packedPixels, 0, w);
      return newImage;
   }


    // Write to an OutputStream using the specified format.
    public void write(OutputStream out, String formatString, Environment env)
        throws IOException, NotSupportedException, CalriraSecurityException {
        
        BufferedImage outImage = bImage;
        
        // A null format is rejected here, before toLowerCase below would fail on it.
        if (formatString == null) {
            throw new NotSupportedException("CalriraBufferedImage.write:  No format specified for writing image to " + out + ".  File was not written.", null);
        }

        String formatLower = formatString.toLowerCase();

        // JPEG output gets an RGB copy of images that have an alpha channel.
        if (formatLower.startsWith("jp") &&
            bImage.getColorModel().hasAlpha()) {
            // The RGB copy leaves bImage itself unchanged; any format whose lowercase name starts
            // with jp, such as jpg or jpeg, takes this path.
            outImage = changeColorModel(bImage, BufferedImage.TYPE_INT_RGB);
        }
 
        doWrite(out, outImage, formatString, env);
    }
    
    private void doWrite(OutputStream out, BufferedImage img, String formatString, Environment env)
        throws IOException, NotSupportedException, CalriraSecurityException {
        // ImageIO.write returns false when it has no writer for the format name, and that becomes
        // a NotSupportedException.
        if (!ImageIO.write(img, formatString, out))
            throw new NotSupportedException("CalriraBufferedImage.write:  Could not find appropriate writer for format '" + formatString + "'", null);
    }


   public ImageObserver getImageObserver() {
      return this;
   }

   public String getSource() {
      return location;
   }


    public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
        // Returning false tells the image producer that no more updates are wanted, either on an
        // error or once ALLBITS marks the image complete; true keeps updates coming while loading
        // is partial.
        if ((infoflags & ImageObserver.ERROR) != 0) {
            System.err.println("Error when loading image.");
            return false;
        } else if ((infoflags & ImageObserver.ALLBITS) == 0) {
            return true;
        }
        else
            return false;
    }


    public CalriraImage<BufferedImage> resize(int width, int height) {

      // getScaledInstance may return an Image that is not a BufferedImage,
      // in which case it is drawn into a new BufferedImage.
      Image im = bImage.getScaledInstance(width, height, Image.SCALE_AREA_AVERAGING);
      CalriraBufferedImage fi;
      if (im instanceof BufferedImage) {
         fi = new CalriraBufferedImage((BufferedImage)(im), getSource());
      } else {
         BufferedImage bi = new BufferedImage(width, height,
                                                  BufferedImage.TYPE_INT_ARGB);
         Graphics2D big = bi.createGraphics();
         // Src copies the source pixels, alpha included, instead of blending them over the new
         // image.
         big.setComposite(AlphaComposite.Src);
         big.drawImage(im,0,0,width,height,null);
         big.dispose();
         fi = new CalriraBufferedImage(bi, getSource());
      }
      return fi;
   }

}
