package calrira.graphics;

import calrira.expr.Environment;
import calrira.expr.CalriraSecurityException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Interface for image loading classes.
 * @param <T> the type of image that is loaded
 */
public interface ImageLoader<T> {

   /**
    * Loads an image from a URL.
    * @param src URL for the image resources
    * @param env the Environment we are loading resources in for script errors
    * @return the image, or null if can't load
    * @throws IOException if we can't figure out how to connect to the Url for an image
    * @throws CalriraSecurityException if for some reason we shouldn't read this
    *
    */
   public T getImage(URL src, Environment env) throws IOException, CalriraSecurityException;
   
   /**
    * Loads an image from an InputStream.
    * @param src the InputStream that we are going to load the image from
    * @param env the Environment we are loading resources in for script errors
    * @return the image, or null if can't load
    * @throws IOException Can't open the stream
    * @throws CalriraSecurityException if for some reason we shouldn't read this
    */
   public T getImage(InputStream src, Environment env) throws IOException, CalriraSecurityException;
   
}
