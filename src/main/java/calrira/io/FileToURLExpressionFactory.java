package calrira.io;

import calrira.expr.BasicStringExpression;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.ExpressionFactory;
import calrira.expr.CalriraSecurityException;
import calrira.expr.InvalidArgumentException;
import calrira.expr.StringExpression;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * This is used to create URL expressions from files.  It checks
 * for Calrira security.
 *
 */
public class FileToURLExpressionFactory implements ExpressionFactory<File, StringExpression> {

	public static final FileToURLExpressionFactory INSTANCE = new FileToURLExpressionFactory();

	private FileToURLExpressionFactory() {}

	/**
	 * This makes the same checks as FileToFileExpressionFactory, but returns the file: URL string
	 * itself.
	 */
	public StringExpression makeExpression(File element, Environment env) throws EvaluationException {
		String fileUrl;
		
		try {
			fileUrl = IOUtils.fileToURLString(element);
			URL url = new URL(fileUrl);
			env.getSecurityHelper().checkRead(url);
		} catch (CalriraSecurityException e) {
			// Allow this one to pass through
			throw new CalriraSecurityException("SecurityException:  Not allowed to read filesystem.", null);
		} catch (MalformedURLException e) {
			// The filename may not be a valid URL, after all.
			throw new InvalidArgumentException("FileToURLExpressionFactory: Malformed URL: " + element.toString(), null);
		}
		
		// Both catch blocks throw, so fileUrl is always assigned when this line is reached.
		return new BasicStringExpression(fileUrl);
	}
}
