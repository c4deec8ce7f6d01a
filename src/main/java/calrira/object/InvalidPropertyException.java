package calrira.object;

import calrira.expr.EvaluationException;
import calrira.expr.Expression;

/**
 * This is the exception thrown when properties are used incorrectly.
 */
public class InvalidPropertyException extends EvaluationException {
    /**
     * The expression is passed along to EvaluationException with the prefixed message.
     */
    public InvalidPropertyException(String property, Expression object) {
        super("Invalid property: " + property, object);
    }
}
