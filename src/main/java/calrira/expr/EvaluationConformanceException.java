/*
 * Builds an evaluation error message from a ConformanceException: its cause, then, for each
 * non-null dimension list, a line giving its text form and its name from the environment's
 * dimension list manager.
 */
package calrira.expr;

import calrira.errors.ConformanceException;
import calrira.units.DimensionListMath;

public class EvaluationConformanceException extends EvaluationException {
	public EvaluationConformanceException(String message, ConformanceException ce, Expression fromExpression, Environment env) {
		// When both dimensions are null, the message ends at the "Dimension types:" header.
		super(message + "\n Cause: " + ce.getMessage() + 
		                "\n  Dimension types:" +
		                (ce.getDimension1() == null ?
			                "" :
									"\n   " + DimensionListMath.toString(ce.getDimension1(), env.getDimensionManager()) + " (" +
									env.getDimensionListManager().getNameOrDefault(ce.getDimension1()) + ")") +
								(ce.getDimension2() == null ?
									"" :
									"\n   " + DimensionListMath.toString(ce.getDimension2(), env.getDimensionManager()) + " (" +
									env.getDimensionListManager().getNameOrDefault(ce.getDimension2()) + ")"),
		      fromExpression);
	}
}
