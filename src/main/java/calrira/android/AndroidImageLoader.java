package calrira.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import calrira.expr.Environment;
import calrira.expr.CalriraSecurityException;
import calrira.graphics.ImageLoader;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class AndroidImageLoader implements ImageLoader<Bitmap> {
    
    @Override
    public Bitmap getImage(URL url, Environment env) throws IOException, CalriraSecurityException {
        // The opened stream is closed by the overload below.
        return getImage(url.openStream(), env);
    }
    
    
    /**
     * Get an image from an input stream.  The stream is closed afterwards.
     * 
     * @param inStream The input stream containing the image
     * @return The image loaded from the stream
     * @throws IOException If the image couldn't be retrieved due to an I/O error
     */
    public Bitmap getImage(InputStream inStream, Environment env) throws IOException, CalriraSecurityException {
        try {
            // decodeStream returns null when the data can't be decoded, so callers may receive
            // null.
            return BitmapFactory.decodeStream(inStream);
        } finally {
            if (inStream != null) {
                inStream.close();
            }
        }
    }
}
