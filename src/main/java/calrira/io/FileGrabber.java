package calrira.io;

import calrira.expr.Environment;
import calrira.expr.CalriraSecurityException;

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
 * Grabs a file and returns a String of all its contents.
 *
 */
public class FileGrabber {
	/**
	 * This size is used both for the BufferedReader buffer and for each chunk that doRead reads.
	 */
	private static final int BLOCK_SIZE = 32768;

	/**
	 * Reads the contents of a URL.  The special name "-" implies read from
	 * stdin with setting specified by charset.  Otherwise, a URL is assumed
	 * to be given.  Returns null if the URL is malformed.
	 * @param spec The URL to read from, or "-" to read from stdin.
	 * @param charset a string representing the character set of the file.  This
	 *                is of the form given by Java's character encoding string
	 *                (can be null for the default.)
	 * @exception CalriraSecurityException if reading the URL is not permitted.
	 * @exception UnsupportedEncodingException if an illegal charset
	 *            is specified
	 * @exception IOException If an I/O error occurs attempting to read from the URL.
	 */
	public static String read(String spec, String charset, Environment env) throws CalriraSecurityException, UnsupportedEncodingException, IOException {
		String ret;

		if (spec.equals("-")) {
			// The user specified "-" as a filename, which is a special case indicating read
			// from stdin.
			ret = readStdin(charset, env);
		} else {
			// The file name is not "-", so assume it is a URL or filename
			ret = readURL(spec, charset, env);
		}

		return ret;
	}

	// Private utility method to read stdin
	private static String readStdin(String charset, Environment env) throws UnsupportedEncodingException, IOException {
		BufferedReader in;

		in = SystemInputManager.getBufferedReader(charset);

		// The shared standard-input reader stays open for later input.
		return doRead(in, false);
	}

	// Private utility method to read a URL
	private static String readURL(String url, String specifiedCharset, Environment env) throws CalriraSecurityException, UnsupportedEncodingException, IOException {
		String ret = null;

		try {
			// See if the file name is a URL
			URL u = new URL(url);

			// With a null env the read check is skipped.
			if (env != null)
				env.getSecurityHelper().checkRead(u);

			URLConnection connection = u.openConnection();

			// Caches are off, so each call fetches the resource again.
			connection.setUseCaches(false);
			// Pretend to be Firefox
			connection.setRequestProperty("User-Agent", "Mozilla/5.0 (X11; Fedora; Linux x86_64; rv:72.0) Gecko/20100101 Firefox/72.0");

			// Send the connection so that the headers are available below.
			connection.connect();

			// Now, set up the charset.  If no charset was specified,
			// see if it is specified in the headers.
			String charset = specifiedCharset;

			if (charset == null) {
				String contentType = connection.getHeaderField("Content-Type");

				if (contentType != null) {
					// Everything after "charset=" is taken, so "text/html; charset=UTF-8" gives
					// "UTF-8". Any later parameter and any quotes are dropped. The match is
					// case-sensitive.
					int cindex = contentType.indexOf("charset=");
					final int CHARSET_STRING_LENGTH = "charset=".length();

					if (cindex != -1) {
						int endOfContentType = cindex + CHARSET_STRING_LENGTH;

						// If the charset string is still substring of the header
						// try to parse
						if (contentType.length() > endOfContentType) {
							charset = contentType.substring(endOfContentType).split(";", -1)[0].replace("\"", "");

							// trim whitespace
							charset = charset.trim();

							// If we didn't find a decent character set string, ignore it.
							if (charset.length() == 0) {
								charset = null;
							}
						}
					}
				}
			}

			ret = read(connection.getInputStream(), charset, env);
		} catch (MalformedURLException e) {
			// Only a malformed URL gives null. IO and security exceptions propagate to the caller.
			if (env != null)
				env.outputln("Malformed URL: " + url);
		}

		return ret;
	}

	/**
	 *  Reads from a specified reader, returning its contents.
	 */
	public static String read(Reader fd, Environment env) throws IOException {
		BufferedReader b;

		// If it isn't buffered, buffer it.
		if (!(fd instanceof BufferedReader))
			b = new BufferedReader(fd, BLOCK_SIZE);
		else
			b = (BufferedReader)fd;

		return doRead(b, true);
	}

	/**
	 *  Reads from a specified stream, returning that stream's contents.
	 */
	public static String read(InputStream fd, String charset, Environment env) throws IOException {
		Reader reader;
		// A null charset means the platform default encoding.
		if (charset == null)
			reader = new InputStreamReader(fd);
		else {
			try {
				reader = new InputStreamReader(fd, charset);
			} catch (UnsupportedEncodingException e) {
				fd.close();
				throw e;
			}
		}

		BufferedReader b = new BufferedReader(reader, BLOCK_SIZE);

		return doRead(b, true);
	}

	// Utility method for above methods.
	private static String doRead(BufferedReader fd, boolean close) throws IOException {
		char[] buf = new char[BLOCK_SIZE];
		StringBuffer str = new StringBuffer();

		int read;

		// The whole input is held in memory. Empty input gives "".
		try {
			while ((read = fd.read(buf, 0, BLOCK_SIZE)) != -1)
			{
				str.append(buf, 0, read);
			}
		} finally {
			// Every read path but standard input ends here and closes its reader, which closes the
			// wrapped stream too. This includes the Reader passed to read(Reader).
			if (close)
				fd.close();
		}

		return new String(str);
	}
}
