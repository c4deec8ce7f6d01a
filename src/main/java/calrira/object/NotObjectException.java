package calrira.object;

import calrira.expr.EvaluationException;
import calrira.expr.Expression;

/**
 * This is the exception thrown when an object reference does not refer to
 * an object.
 */
public class NotObjectException extends EvaluationException {
    /**
     * The message is used as given, with no prefix.
     */
    public NotObjectException(String message, Expression object) {
        super(message, object);
    }
}
