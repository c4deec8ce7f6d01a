package calrira.parser;

import java.io.Reader;
import java.io.StringReader;
import java.net.URL;

/**
 * Wraps a CodeSource around a String to provide convenience in places where a
 * CodeSource is needed but only a String is provided.
 */
public class StringCodeSource implements CodeSource {
   private String str;
   private String description;

   public StringCodeSource(String f_str, String f_desc) {
      this.str = f_str;
      this.description = f_desc;
   }

   public Reader getReader() {
      return new StringReader(str);
   }

   public URL getURL() {
      return null;
   }

   public String toString() {
      return description;
   }
}
