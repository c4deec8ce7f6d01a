package calrira.io;

import calrira.expr.ArrayUtils;
import calrira.expr.BasicStringExpression;
import calrira.expr.EnumeratingExpression;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.CalriraEnumeration;
import calrira.expr.CalriraSecurityException;
import calrira.expr.InvalidArgumentException;
import calrira.expr.ListExpression;
import calrira.expr.NonTerminalExpression;
import calrira.expr.StringExpression;
import calrira.java.JavaObject;
import calrira.symbolic.MatchingContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * A LineEnumeration is an expression that allows the user to
 * iterate over all the lines in a file.  This "decouples" the
 * file reading from storing all lines in memory.
 * <p>
 * The return value of this expression is an enumeration of
 * BasicStringExpressions, each representing a line in the file,
 * without the line terminator.
 * <p>
 * NOTE:  Can only enumerate lines once, unlike arrays.  Create a new enumerator
 * to enumerate again.
 */
public class LineEnumeration extends NonTerminalExpression implements EnumeratingExpression {
   public final static String TYPE = "LineEnumeration";

   private URL url = null;  // If non-null, was constructed with URL.
   private InputStream inStream = null; // If non-null, was constructed with stream
   private Reader reader = null;  // If non-null, was constructed with reader
   /**
    * When true, lines come from the shared System.in reader rather than from inStream.
    */
   private boolean isSystemIn = false;
   private String encodingType = null;  // Encoding of streams.

   // Constructor with a stream
   private LineEnumeration(InputStream inStream, boolean isSystemIn, String encodingType) {
      super(0);
      this.inStream = inStream;
      this.isSystemIn = isSystemIn;

      if (encodingType != null) {
         this.encodingType = encodingType;
         // Only the encoding is kept as a child; a stream has no printable form.
         this.appendChild(new BasicStringExpression(encodingType));
      }
   }

   // Constructor with a reader
   private LineEnumeration(Reader reader) {
      super(0);
      this.reader = reader;
   }

   // Constructor with a URL
   private LineEnumeration(URL url, String encodingType, Environment env)
    throws CalriraSecurityException {
      super(1);
      this.url = url;
      // Permission is checked here and again every time the URL is opened.
      env.getSecurityHelper().checkRead(this.url);  // Check read permission early.
      appendChild(new BasicStringExpression(this.url.toString()));
      if (encodingType != null) {
         this.encodingType = encodingType;
         appendChild(new BasicStringExpression(encodingType));
      }
   }

   // Define a special constructor to construct objects from strings
   // or reader/streams and an optional character encoding.
   public static LineEnumeration construct(Expression e1, Expression e2, Environment env)
    throws InvalidArgumentException,
           CalriraSecurityException {

      String encodingType = null;

      if (e2 != null) {
         if ( !(e2 instanceof StringExpression))
            throw new InvalidArgumentException("LineEnumeration.construct:  Second argument must be null or a string indicating an encoding.", e2);

         encodingType = ((StringExpression)e2).getString();
      }

      if (e1 instanceof StringExpression) {
         String urlStr = ((StringExpression)e1).getString();
         // "-" selects standard input; every other string must parse as a URL.
         if (urlStr.equals("-")) {
            return new LineEnumeration(System.in, true, encodingType);
         }

         URL url = null;
         try {
            url = new URL(urlStr);
         } catch (MalformedURLException ee) {
            throw new InvalidArgumentException("LineEnumeration:  Malformed URL " + urlStr, e1);
         }

         return new LineEnumeration(url, encodingType, env);
      } else if (e1 instanceof JavaObject) {
         Object o = ((JavaObject)e1).getObject();
         if (o instanceof InputStream) {
            return new LineEnumeration((InputStream)o, false, encodingType);
         } else if (o instanceof Reader) {
            return new LineEnumeration((Reader)o);
         }
         // Fall through into exception
      }

      throw new InvalidArgumentException("Argument to LineEnumeration constructor must be a string that evaluates to a URL or a java.io.InputStream or a java.io.Reader.", e1);
   }

   /**
    * Static method to create lines from input source.
    */
   public static ListExpression readLines(Expression e1, Expression e2, Environment env)
      throws CalriraSecurityException, EvaluationException {
      return ArrayUtils.toArray(construct(e1, e2, env), env);
   }

   /**
    * There is a lot of static-like behavior here, but
    * technically, there is different data in each one,
    * so this must go against the tree. <p>
    */
   public Expression evaluate(Environment env) {
      return this;
   }

   public boolean isConstant() {
      return false;
   }

   /**
    * For LineEnumerations, we have reference equality only.
    */
   public boolean structureEquals(Expression p, MatchingContext context,
                                  Environment env, boolean fuzzyNumbers) {
      // State is a consumable stream, so two enumerations with the same source still differ.
      return (this == p);
   }

   public CalriraEnumeration getEnumeration(Environment env)
    throws EvaluationException {
      if (url != null) {
         env.getSecurityHelper().checkRead(url);
         return LineEnumerator.construct(this, url, encodingType, env);
      } else {
         try {
            if (isSystemIn)
               return new LineEnumerator(this, SystemInputManager.getBufferedReader(encodingType), env);
            else if (inStream != null)
               return LineEnumerator.construct(this, inStream, encodingType, env);
            else // reader != null
               return LineEnumerator.construct(this, reader, env);
         } catch (UnsupportedEncodingException uee) {
            // Bad encoding names surface when enumeration starts, not at construction.
            throw new InvalidArgumentException("LineEnumeration:  Unsupported encoding:  " + encodingType, this);
         }
      }
   }

   public String getExpressionType() {
      return TYPE;
   }


   /**
    * The enumerator class that actually does the work.
    */
   private static class LineEnumerator implements CalriraEnumeration {

      private Expression parent;
      private BufferedReader inputReader;

      private static LineEnumerator construct(Expression e,
                                              URL url,
                                              String encodingType,
                                              Environment env)
         throws CalriraSecurityException, CalriraIOException {
         env.getSecurityHelper().checkRead(url);

         try {
            URLConnection cxn = url.openConnection();


            // Set a user agent string for HTTP requests.
            // A Firefox user agent string.
            cxn.setRequestProperty("User-Agent", "Mozilla/5.0 (X11; Fedora; Linux x86_64; rv:72.0) Gecko/20100101 Firefox/72.0");

            // Read and parse the encoding type if it exists
            if (encodingType == null) {
               String contentType = cxn.getHeaderField("Content-Type");
               if (contentType != null) {
                  int charsetLoc = contentType.indexOf("charset=");
                  if (charsetLoc != -1) {
                     // For "text/html; charset=UTF-8", indexOf gives 11, and adding 8 gives 19, so
                     // substring yields "UTF-8".
                     charsetLoc += 8; // Length of "charset="
                     encodingType = contentType.substring(charsetLoc).split(";", -1)[0].replace("\"", "").trim();
                     if (encodingType.length() == 0) // Try for robustness
                        encodingType = null;
                  }
               }
            }

            // Opening the stream can throw IOException, which is reported as CalriraIOException
            // naming the URL.
            InputStream inStream = cxn.getInputStream();
            try {
               return LineEnumerator.construct(e, inStream, encodingType, env);
            } catch (UnsupportedEncodingException uee) {
               inStream.close();
               throw uee;
            }
         } catch (java.io.IOException ioe) {
            throw new CalriraIOException("LineEnumeration: could not open " + url + ":\n  " + ioe.toString(), e);
         }
      }

      // Static factory method to create line enumerator from an inputstream and
      // an optional encoding type.
      private static LineEnumerator construct(Expression e,
                                              InputStream str,
                                              String encodingType,
                                              Environment env)
       throws UnsupportedEncodingException {
         // With no encoding, the platform default charset is used.
         Reader reader = (encodingType == null) ?  new InputStreamReader(str) :
            new InputStreamReader(str, encodingType);
         return construct(e, reader, env);
      }

      private static LineEnumerator construct(Expression e,
                                              Reader reader,
                                              Environment env) {
         // An existing BufferedReader is used directly, so its buffered position is shared with
         // anyone else holding it.
         if ( !(reader instanceof BufferedReader)) {
            reader = new BufferedReader(reader, 32768);
         }
         return new LineEnumerator(e, (BufferedReader)reader, env);
      }

      // And now, the constructor that does the actual work.
      private LineEnumerator(Expression e, BufferedReader aReader, Environment env) {
         parent = e;
         inputReader = aReader;
      }

      /**
       * Returns null at end of input. The reader is closed on the first null, and later calls
       * return null without reading.
       */
      public Expression getNext(Environment env)
         throws CalriraIOException {
         Expression result = null;
         if (inputReader != null) {
            try {
               String line = inputReader.readLine();
               if (line == null) {
                  if (!readsSystemIn())
                     inputReader.close();
                  inputReader = null;
               } else {
                  result = new BasicStringExpression(line);
               }
            } catch (java.io.IOException ioe) {
               throw new CalriraIOException("LineEnumeration: error in read: " + ioe.toString(), parent);
            }
         }
         return result;
      }

      // Make sure that we don't leave Readers hanging around and create memory
      // leaks in case our lines are truncated.
      public void dispose() {
         try {
            if (inputReader != null) {
               if (!readsSystemIn())
                  inputReader.close();
               inputReader = null;
            }
         } catch (IOException e) {}
         parent=null;
      }

      // True when lines come from the shared standard-input reader, which must stay open.
      private boolean readsSystemIn() {
         return parent instanceof LineEnumeration && ((LineEnumeration)parent).isSystemIn;
      }
   }
}
