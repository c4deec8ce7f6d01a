package calrira.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * CodeSource is a class used to pass information to the scanner about
 * where the code came from.  It is implemented in this URLCodeSource to
 * provide constructors which reference local and online documents.
 */
public class URLCodeSource implements CodeSource {
   private static final int BUFSIZE = 16384;
   private String urlString;
   private String encoding;
   private URL url;
   private Reader reader;

   public URLCodeSource(URL f_url) throws MalformedURLException {
      url = f_url;
      urlString = url.toString();
      encoding = null;
      reader = null;
   }

   public URLCodeSource(String f_urlString) throws MalformedURLException {
      urlString = f_urlString;
      encoding = null;
      url = new URL(f_urlString);
      reader = null;
   }

   public URLCodeSource(String f_urlString,
                        String f_encoding) throws MalformedURLException {
      urlString = f_urlString;
      encoding = f_encoding;
      url = new URL(f_urlString);
      reader = null;
   }

   public URLCodeSource(URL f_url,
                        String f_encoding) throws MalformedURLException {
      url = f_url;
      urlString = url.toString();
      encoding = f_encoding;
      reader = null;
   }

   public URLCodeSource(URL f_url, Reader reader,
                        String f_encoding) throws MalformedURLException {
      this.url = f_url;
      urlString = url.toString();
      this.encoding = f_encoding;
      this.reader = reader;
   }

   public Reader getReader() throws IOException {
      Reader rd;

      if (reader != null) {
         rd = reader;
         // Once we've returned the reader, set it to null so that next time
         // we'll try to open the URL.
         reader = null;
      } else {
         rd = encoding != null
         ? new BufferedReader(
               new InputStreamReader(url.openStream(), encoding),
               BUFSIZE)
         : new BufferedReader(
               new InputStreamReader(url.openStream()),
               BUFSIZE);
      }

      return rd;
   }

   public URL getURL() {
      return url;
   }

   /** Returns the character encoding the code is read in, or null if unspecified. */
   public String getEncoding() {
      return encoding;
   }

   public String toString() {
      return urlString;
   }
}
