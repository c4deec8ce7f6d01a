package calrira.io;

import calrira.expr.Environment;
import calrira.expr.Expression;
import calrira.expr.CalriraSecurityException;
import calrira.expr.InvalidArgumentException;
import calrira.expr.StringExpression;
import calrira.java.JavaObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Utility functions for making gzip streams
 */
public class GZIPUtils {

  private static final int BUFFER_SIZE = 8096;

  /**
   * A string is "-" for stdin or a URL; a JavaObject must wrap an InputStream; anything else is
   * rejected. The caller owns and must close the returned stream.
   */
  public static GZIPInputStream makeGunzipStream(Expression sourceExpr, Environment env)
    throws InvalidArgumentException, CalriraSecurityException, CalriraIOException {

    GZIPInputStream gunzipStream = null;

    // Acquire a GZIPInputStream from the argument expression, which may be
    // "-" for stdin, a URL to read, or a Java InputStream.

    if (sourceExpr instanceof StringExpression) {
      String s = ((StringExpression) sourceExpr).getString();
      if (s.equals("-")) {
        // Read from stdin
        try {
          // GZIPInputStream reads the gzip header while being constructed, so non-gzip input fails
          // here as an IOException.
          gunzipStream = new GZIPInputStream(System.in, BUFFER_SIZE);
        } catch (IOException e) {
          throw new CalriraIOException("gunzip: could not read from stdin:\n  " +
                                     e.toString(), sourceExpr);
        }
      } else {
        // Treat as a URL and attempt to open the stream.
        URL url = null;
        try {
          // Strings other than "-" are parsed only as URLs; a bare file path with no scheme is
          // rejected as malformed.
          url = new URL(s);

          // If we're running in a sandbox, make sure we're allowed to access
          // this URL.
          env.getSecurityHelper().checkRead(url);

          // The sandbox read check runs before any connection is opened, so a denied URL is never
          // contacted.
          URLConnection urlCon = url.openConnection();
          InputStream in = urlCon.getInputStream();
          try {
            gunzipStream = new GZIPInputStream(in,BUFFER_SIZE);
          } catch (IOException e) {
            try {
              in.close();
            } catch (IOException ignored) {
            }
            throw e;
          }
        } catch (MalformedURLException e) {
          throw new InvalidArgumentException("GZipUtils.makeGunzipStream:  Malformed URL " + s,
                                             sourceExpr);
        } catch (IOException e) {
          // url is non-null here, because a bad URL string is caught as MalformedURLException
          // above.
          throw new CalriraIOException(
            "gunzip: could not open " + url + ":\n  " + e.toString(),
            sourceExpr);
        }
      }
    } else if (sourceExpr instanceof JavaObject) {
      Object o = ((JavaObject) sourceExpr).getObject();
      if (o instanceof InputStream) {

        // Treat as an arbitrary input stream.
        try {
          gunzipStream = new GZIPInputStream((InputStream) o, BUFFER_SIZE);
        } catch (IOException e) {
          throw new CalriraIOException(
            "gunzip: could not open " + o.toString()
            + ":\n  " + e.toString(), sourceExpr);
        }
      } else {
        throw new InvalidArgumentException(
          "Argument to gunzip must be a string that evaluates to a URL or a java.io.InputStream.  Argument was " +
          env.format(sourceExpr), sourceExpr);
      }
    } else {
      throw new InvalidArgumentException(
        "Argument to gunzip must be a string that evaluates to a URL or a java.io.InputStream.  Argument was " +
        env.format(sourceExpr), sourceExpr);
    }

    return gunzipStream;
  }


  /**
   * This function attempts to create an appropriate GZIPOutputStream for the
   * specified parameter.  If it works, return the stream.
   *
   * @param sourceExpr is the expression to be used to choose a gzip
   * output stream.  It may be a filename or an arbitrary OutputStream.
   * 
   * @param env The current environment.
   *
   * @throw CalriraSecurityException when operating in a sandbox and the
   * requested file operation is not allowed.
   */
  public static GZIPOutputStream makeGzipStream(Expression sourceExpr, Environment env)
    throws InvalidArgumentException, CalriraSecurityException, CalriraIOException {

    GZIPOutputStream gzipStream = null;

    // Unlike gunzip, a string here is a local filename, not a URL, and "-" has no special meaning.
    if (sourceExpr instanceof StringExpression) {
      String s = ((StringExpression) sourceExpr).getString();

      // Treat as a filename and attempt to open the file.
      File file = new File(s);

      // If we're running in a sandbox, make sure we're allowed to
      // access this file.
      env.getSecurityHelper().checkWrite(file);

      // The write check comes first because FileOutputStream truncates an existing file when it
      // opens. A denied request leaves the file untouched.
      try {
        // The gzip header is written when the stream is constructed. The trailer is written only
        // when the caller finishes or closes the returned stream.
        gzipStream = new GZIPOutputStream(new FileOutputStream(file), BUFFER_SIZE);
      } catch (IOException e) {
        throw new CalriraIOException(
          "gzip: could not open " + s + ":\n  " + e.toString(),
          sourceExpr);
      }
    } else if (sourceExpr instanceof JavaObject) {
      Object o = ((JavaObject) sourceExpr).getObject();
      if (o instanceof OutputStream) {

        // Treat as an arbitrary output stream.
        try {
          gzipStream = new GZIPOutputStream((OutputStream) o, BUFFER_SIZE);
        } catch (IOException e) {
          throw new CalriraIOException(
            "gzip: could not open " + o.toString()
            + ":\n  " + e.toString(), sourceExpr);
        }
      } else {
        throw new InvalidArgumentException(
          "Argument to gzip must be a filename or or a java.io.InputStream.  Argument was " +
          env.format(sourceExpr), sourceExpr);
      }
    } else {
      throw new InvalidArgumentException(
        "Argument to gzip must be a filename or or a java.io.InputStream.  Argument was " +
        env.format(sourceExpr), sourceExpr);
    }

    return gzipStream;
  }


}
