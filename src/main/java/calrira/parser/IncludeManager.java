package calrira.parser;

import calrira.expr.Environment;
import calrira.expr.CalriraSecurityException;

/**
 * Interface for managing the process of including other Calrira source code
 * from within a Calrira program.
 */
public interface IncludeManager {
	/**
	 * Given a filename or URL, return a CodeSource which can be used to read its
	 * contents.
	 *
	 * @param filename The source document filename or URL to find
	 * @param encoding the name of the character encoding of the file, or null for the default
	 * @param precedingSource The source code preceding this token
	 * @param env the Environment
	 * @throws CannotIncludeException if the include cannot be processed
	 * @throws AlreadyIncludedException if the document to be included is already being included
	 */
	public CodeSource getCodeSource(String filename, String encoding,
	                                CodeSource precedingSource, Environment env)
			throws AlreadyIncludedException, CannotIncludeException, CalriraSecurityException;

	/**
	 * Adds a path to the beginning of the list of paths.
	 */
	public void prependPath(String path);

	/**
	 * Adds a path to the end of the list of paths.
	 */
	public void appendPath(String path);
}
