package calrira.parser;

import java.io.Reader;
import java.net.URL;

/**
 * ReaderCodeSource is a class used to pass information to the scanner about
 * where the code came from (possibly just the name of an interactive source
 * such as the console or standard input.)
 */
public class ReaderCodeSource implements CodeSource {
   private Reader reader;
   private String description;

   public ReaderCodeSource(Reader f_reader, String f_desc) {
      reader = f_reader;
      description = f_desc;
   }

   public Reader getReader() {
      return reader;
   }

   public String toString() {
      return description;
   }

   public URL getURL() {
      return null;
   }
}
