package calrira.expr;

/** Exception thrown when an exit statement is uncaught. */
public class ExitException extends ControlFlowException {
	/**   @param expr   The expression that caused the exception */
	public ExitException(Expression expr) {
		// Fixed message; expr is passed to the superclass with it.
		super("Uncaught exit statement.", expr);
	}
}
