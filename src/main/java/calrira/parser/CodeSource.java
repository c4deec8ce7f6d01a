package calrira.parser;

import java.io.IOException;
import java.io.Reader;
import java.net.URL;

/**
 * This interface represents a source for code to be read.  It provides a
 * mechanism to read the code, and it also allows the URL of the source to be
 * retrieved.
 */
public interface CodeSource {


  /**
   * Returns a Reader for the code from this source.  The user of this
   * interface is responsible for closing the reader returned from this
   * routine when it is no longer needed.
   *
   * Failure to close the reader may leak file descriptors (or file handles).
   */
  public Reader getReader() throws IOException;

  /**
   * Returns the URL describing where the code is from.
   */
  public URL getURL();

  /**
   * Returns a String describing this CodeSource, intended for display to
   * human readers only.  To obtain the URL from a CodeSource, use getURL()
   * instead.
   */
  public String toString();
}
