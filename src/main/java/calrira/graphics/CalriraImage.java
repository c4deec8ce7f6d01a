package calrira.graphics;

import calrira.expr.Environment;
import calrira.expr.CalriraSecurityException;
import calrira.expr.NotSupportedException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An interface that provides a standard interface to image
 * functions, like width, height, etc.
 *
 */
public interface CalriraImage<T> {

   /** Width of the image in pixels. */
   public int getWidth();

   /** Height of the image in pixels. */
   public int getHeight();

   /** Retrieves the actual graphics object. */
   public T getImage();

   /** Retrieves the value of the specified pixel in packed integer form. */
   public int getPixelPacked(int x, int y) throws NotSupportedException;

   /** Sets the value of the specified pixel in packed integer form. */
   public void setPixelPacked(int x, int y, int val) throws NotSupportedException;

   /** Convert an image to ARGB color model. */
   public void makeARGB();

   /** Convert an image to monochrome color model. */
   public void makeMono();

   /** Provide a new image that is a copy of this image. */
   public CalriraImage<T> copy() throws NotSupportedException;

   // Write the image to the stream in the specified format.
   public void write(OutputStream out, String formatString, Environment env) 
      throws IOException, NotSupportedException, CalriraSecurityException;

    /** Provide a new image that is resized to the specified size */
    public CalriraImage<T> resize(int width, int height);

    /** The source (file, URL, etc) of the image.  For displaying error messages. */
    public String getSource();
}
