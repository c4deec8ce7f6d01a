/*
 * Adapts javax.imageio to the ImageLoader interface, reading a BufferedImage from a URL or from an
 * InputStream. A null stream is reported through the Environment and yields null.
 */
package calrira.graphics;

import calrira.expr.Environment;
import calrira.expr.CalriraSecurityException;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.imageio.ImageIO;

public class ImageIOLoaderDelegate implements ImageLoader<BufferedImage> {

   @Override
   public BufferedImage getImage(URL src, Environment env) throws IOException {
      return ImageIO.read(src);
   }

   @Override
   public BufferedImage getImage(InputStream src, Environment env) throws IOException, CalriraSecurityException {
      BufferedImage img = null;
      if(src != null) {
         try {
            img = ImageIO.read(src);
         } finally {
            // Closes the caller's stream even when reading throws, so the stream cannot be reused
            // after this call.
            src.close();
         }
      }
      else 
         env.outputln("ImageIOLoaderDelegate:  Passed a null InputStream!");
      
      return img;
   }

}
