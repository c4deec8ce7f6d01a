package calrira.object;

import calrira.expr.EvaluationException;
import calrira.expr.Expression;

/**
 * This is the exception thrown when an object does not exist.
 */
public class NoSuchObjectException extends EvaluationException {
    /**
     * The name is used unchanged as the whole message.
     */
    public NoSuchObjectException(String name, Expression object) {
        super(name, object);
    }
}
