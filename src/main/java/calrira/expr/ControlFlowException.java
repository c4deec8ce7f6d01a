package calrira.expr;

/**
 * A ControlFlowException is a type of exception that is used to transfer control
 * from one part of the program to a totally different part of the program
 * (such as up the stack).  These exceptions should not store calling stacks
 * and should not be printed unless for debugging.
 */
public abstract class ControlFlowException extends EvaluationException {
    public ControlFlowException( String description, Expression source ) {
		super( description, source );
	}

	/**
	 * Control flow exceptions are thrown routinely, not for errors. Skipping stack capture keeps
	 * each throw cheap and leaves the trace empty.
	 */
	@Override
    public Throwable fillInStackTrace() {
		// Skip capturing the stack trace.
		return this;
	}
}
