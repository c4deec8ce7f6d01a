package calrira.object;

import calrira.expr.EvaluationException;
import calrira.expr.Expression;

/**
 * This is the exception thrown when methods are called incorrectly.
 */
public class InvalidMethodException extends EvaluationException {
    /**
     * The expression is passed along to EvaluationException with the prefixed message.
     */
    public InvalidMethodException(String mtd, Expression object) {
        super("Invalid method: " + mtd, object);
    }
}
