package calrira.io;

import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.ExpressionFactory;
import calrira.expr.CalriraSecurityException;
import calrira.expr.InvalidArgumentException;
import calrira.java.SingleJavaObject;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * This is used to create File expressions from Files.  It checks
 * for Calrira security and simple validity of URLs.
 *
 */
public class FileToFileExpressionFactory implements ExpressionFactory<File, SingleJavaObject> {

	/**
	 * This factory is stateless, so one shared instance is enough.
	 */
	public static final FileToFileExpressionFactory INSTANCE = new FileToFileExpressionFactory();

	private FileToFileExpressionFactory() {}

	/**
	 * Test a new File expression for validity and security, and then
	 * turn it into a SingleJavaObject File type
	 */
	public SingleJavaObject makeExpression(File f, Environment env) throws EvaluationException {

		try {
			// Security checks.  They are allowed to read the File if they are allowed to read
			// a URL named the same thing.

			String fileString = IOUtils.fileToURLString(f);
			URL url = new URL(fileString);
			env.getSecurityHelper().checkRead(url);

			// The File is wrapped as given, not made canonical.
			return new SingleJavaObject(f);
		} catch (CalriraSecurityException e) {
			// Allow this one to pass through
			throw new CalriraSecurityException("SecurityException:  Not allowed to read filesystem.", null);
		} catch (MalformedURLException e) {
			// The filename may not be a valid URL, after all.
			throw new InvalidArgumentException("FileToFileExpressionFactory: Malformed URL: " + f.toString(), null);
		}
	}
}
