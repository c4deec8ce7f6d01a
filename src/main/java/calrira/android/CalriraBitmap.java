/*
 * Adapts an Android Bitmap to the CalriraImage interface. Pixels are read and written as packed
 * ARGB ints, makeARGB swaps in a mutable ARGB_8888 copy when needed, and write compresses the
 * image to a stream by format name.
 */
package calrira.android;

import android.graphics.Bitmap;

import calrira.expr.Environment;
import calrira.expr.CalriraSecurityException;
import calrira.expr.NotSupportedException;
import calrira.graphics.CalriraImage;

public class CalriraBitmap implements calrira.graphics.CalriraImage<Bitmap>  {

  /**
   * Replaced by makeARGB; the other methods read whichever Bitmap is current.
   */
  private Bitmap bImage;
  private String location;


  public CalriraBitmap(Bitmap bi, String location) {
    bImage = bi;
    this.location = location;
  }


  public int getWidth() {
    return bImage.getWidth();
  }

  public int getHeight() {
    return bImage.getHeight();
  }

  public Bitmap getImage() {
    return bImage;
  }


  public int getPixelPacked(int x, int y) {
    return bImage.getPixel(x, y);
  }


  public void setPixelPacked(int x, int y, int ARGB) {
    bImage.setPixel(x, y, ARGB);
  }


  public void makeARGB() {
    bImage = changeColorModel(bImage, Bitmap.Config.ARGB_8888);
  }

  public void makeMono() {
    // Do nothing.
  }

  /**
   * Copies only when the config differs or the bitmap is immutable; if copy returns null, the
   * original is returned unchanged.
   */
  private static Bitmap changeColorModel(Bitmap img, Bitmap.Config newColorModel) {
    if (img.getConfig() != newColorModel || !img.isMutable()) {
      // Replace the image with a mutable copy in the new color model
      Bitmap newImage = img.copy(newColorModel, true);
      if (newImage != null) {
        img = newImage;
      }
    }

    return img;

  }

  /**
   * Always yields a mutable ARGB_8888 copy with the same source.
   */
  public CalriraImage<Bitmap> copy() throws NotSupportedException {
    return new CalriraBitmap(getImage().copy(Bitmap.Config.ARGB_8888, true), getSource());
  }


  public void write(java.io.OutputStream os, String format, Environment env)
    throws java.io.IOException, NotSupportedException,
           CalriraSecurityException {

    doWrite(os, bImage, format, env);
  }


  private void doWrite(java.io.OutputStream outStream, Bitmap img,
      String format, Environment env) throws java.io.IOException,
      NotSupportedException, CalriraSecurityException {
    if (format != null) {
      // The name is uppercased to match the enum, e.g. "png" becomes PNG; a name with no matching
      // constant makes valueOf throw IllegalArgumentException. Quality 90 is passed to compress.
      Bitmap.CompressFormat cFormat = Bitmap.CompressFormat.valueOf(format.toUpperCase());
      boolean retval = img.compress(cFormat, 90, outStream);
      // A false return from compress is reported on the environment's output instead of being
      // thrown.
      if (!retval) {
        env.outputln("CalriraBitmap.write:  Could not find appropriate writer for format '" + format + "'");
      }
    } else {
      env.outputln("CalriraBitmap.write:  No format specified for writing '" +
        outStream + "'.  File was not written.");
    }

  }

  public String getSource() {
    return location;
  }

  public CalriraImage<Bitmap> resize(int width, int height) {
    // Passing false for filter scales without bilinear filtering; the source location carries
    // over.
    return new CalriraBitmap(Bitmap.createScaledBitmap(bImage, width, height, false), location);
  }
}
