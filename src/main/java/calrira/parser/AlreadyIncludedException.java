package calrira.parser;

/**
 * An exception from  getCodeSource which indicates that the file has already been 
 * included.  This does not indicate a fatal error.
 */

public class AlreadyIncludedException extends IncludeException 
{
	/**
	 * Package-private, so only classes in calrira.parser can throw this.
	 */
	AlreadyIncludedException()
	{
		super("AlreadyIncludedException");
	}
}
