package calrira.security;

import java.net.URL;

/**
 * Represents a resource as a URL.
 **/
public class URLResource extends BasicNode implements Content {

  public static final String PREFIX     = "URL:";
  
  public URLResource(URL url) {
    // The name is "URL:" followed by the URL's string form.
    super(PREFIX + url.toString());
  }

}
