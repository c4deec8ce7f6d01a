package calrira.errors;

/**
 * A convenience exception used when a string was needed.
 */
	
public class NotAStringException extends CalriraException {
	public static final NotAStringException INSTANCE = new NotAStringException();
		
	private NotAStringException() {
		super("NotAStringException");
	}
		
	/**
	 * No stack trace is captured, keeping the shared INSTANCE cheap to throw.
	 */
	@Override
	public Throwable fillInStackTrace() {
		return this;
	}

}
