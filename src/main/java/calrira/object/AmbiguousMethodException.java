package calrira.object;

import calrira.expr.EvaluationException;
import calrira.expr.Expression;

/** Thrown to indicate that a method call could not be resolved because it is ambiguous.
 */

public class AmbiguousMethodException extends EvaluationException {
	/**
	 * The message is put on its own indented line under a fixed heading.
	 */
	public AmbiguousMethodException(String message, Expression source) {
		super("Ambiguous method call:\n" + 
			  "  " + message, source);
	}
}
