/*
 * Loads images for URLs through the AWT default toolkit; loading from an input stream is not
 * supported, and a call reports this on the environment's output.
 */
package calrira.graphics;

import calrira.expr.Environment;
import calrira.expr.CalriraSecurityException;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class BasicImageLoaderDelegate implements ImageLoader<Image> {
   @Override
   public Image getImage(URL url, Environment env) {
      Image img = Toolkit.getDefaultToolkit().getImage(url);
      return img;
   }

   @Override
   public Image getImage(InputStream in, Environment env) throws IOException, CalriraSecurityException {
      env.outputln("Your Java virtual machine does not support loading images from InputStreams.");
      // Always returns null after the message, so callers must handle a null image.
      return null;
   }
}
