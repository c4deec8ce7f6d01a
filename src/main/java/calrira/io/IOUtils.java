package calrira.io;

import calrira.expr.Environment;
import calrira.expr.CalriraSecurityException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Static helpers that turn files into "file:" URL strings or URLs, plus a write-permission-checked
 * file opener.
 */
public class IOUtils {

   private static Class URIClass = null;
   private static Method URIToStringMethod = null;
   private static Method URIToURLMethod = null;
   private static Method fileToURIMethod = null;
   private static boolean needWarn = false;

   static {
      // Each reflective lookup depends on the one before it, so a failure part way leaves the
      // later Method fields null and sets needWarn.
      try {
         URIClass = Class.forName("java.net.URI");
         Class[] noTypes = new Class[0];
         URIToStringMethod = URIClass.getMethod("toString", noTypes);
         URIToURLMethod = URIClass.getMethod("toURL", noTypes);
         Class fileClass = Class.forName("java.io.File");
         fileToURIMethod = fileClass.getMethod("toURI", noTypes);
      } catch (Exception e) {
         needWarn = true;
      }
   }

// The following methods are robust methods to create URLs from files.
// They use File.toURI() and URI.toURL() through reflection if they
// exist, and otherwise fall back to file.getCanonicalPath() or
// file.getAbsolutePath().

   public static String filenameToURLString(String filename) {
      return fileToURLString(new File(filename));
   }

   /**
    * Uses toURI through reflection when available; otherwise builds "file:" plus a path.
    */
   public static String fileToURLString(File file) {
      if (fileToURIMethod != null) {
         try {
            Object[] noArgs = new Object[0];
            Object uriObject = fileToURIMethod.invoke(file, noArgs);
            return (String)URIToStringMethod.invoke(uriObject, noArgs);
         } catch (Exception ee) {
            // A reflection failure falls through to the path-based fallback below.
            System.err.println("IOUtils.fileToURLString:\n  " + ee);
         }
      }

      // needWarn is shared by both conversion methods, so the warning prints at most once in
      // total, not once per method.
      if (needWarn) {
         System.err.println("Warning:  Your Java Virtual Machine does not have a valid way of turning java.io.File into a correct URL. (For example, java.io.file.toURI().)  Results may be broken for some files.");
         needWarn = false; // Warn only once per invocation.
      }

      // Try to canonicalize the file if at all possible.
      // If file paths contain symlinks, absolutePaths may
      // give wrong results.

      String urlString;
      // The fallback does no percent-encoding: /tmp/a b gives file:/tmp/a b, while toURI would
      // give file:/tmp/a%20b.
      try {
         urlString = "file:" + file.getCanonicalPath();
      } catch (IOException canonicalException) {
         // getCanonicalPath can throw IOException, for example when resolving links fails;
         // getAbsolutePath does not.
         urlString = "file:" + file.getAbsolutePath();
      }

      return urlString;
   }

   public static URL filenameToURL(String filename) {
      return fileToURL(new File(filename));
   }

   /**
    * Same strategy as fileToURLString, but returns a URL object, or null when every attempt fails.
    */
   public static URL fileToURL(File file) {
      if (URIToURLMethod != null) {
         try {
            Object[] noArgs = new Object[0];
            Object uriObject = fileToURIMethod.invoke(file, noArgs);
            return (URL)URIToURLMethod.invoke(uriObject, noArgs);
         } catch (Exception ee) {
            System.err.println("IOUtils.fileToURL:\n  " + ee);
         }
      }

      if (needWarn) {
         System.err.println("Warning:  Your Java Virtual Machine does not have a valid way of turning java.io.File into a correct URL. (For example, java.io.file.toURI().)  Results may be broken for some files.");
         needWarn = false; // Warn only once per invocation.
      }

      // Try to canonicalize the file if at all possible.
      // If file paths contain symlinks, absolutePaths may
      // give wrong results.
      try {
         return new URL("file:" + file.getCanonicalPath());
      } catch (MalformedURLException me1) {
         //  Just don't sweat this, and try again below.
      } catch (IOException ie1) {
         //  Just don't sweat this, and try again below.
      }

      try {
         return new URL("file:" + file.getAbsolutePath());
      } catch (MalformedURLException me2) {
         // Ok, we tried everything.
         System.err.println("IOUtils.filetoURL:  Could not find a way to create a URL for " + file);
         // Callers must handle null here; no exception is thrown.
         return null;
      }
   }


   public FileOutputStream openFileForWrite(String fileName,
                                            boolean append,
                                            Environment env)
    throws CalriraSecurityException, FileNotFoundException {
      File file = new File(fileName);
      // Checked before the stream is created, so a refused file is never created or truncated.
      env.getSecurityHelper().checkWrite(file);
      // With append false, an existing file is truncated.
      return new FileOutputStream(file, append);
   }
}
