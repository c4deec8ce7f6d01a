package calrira.graphics;

import calrira.expr.Environment;
import calrira.expr.CalriraSecurityException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * An interface that declares that a class can load images.
 *
 */
public interface CalriraImageLoader {
	/** This gets a CalriraImage from an InputStream. */
	public CalriraImage getCalriraImage(InputStream in, Environment env) throws IOException, CalriraSecurityException;
	
        /** This gets a CalriraImage from a URL. */
	public CalriraImage getCalriraImage(URL imageURL, Environment env) throws IOException, CalriraSecurityException;
}
