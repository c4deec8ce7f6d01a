/*
 * Declares the exception thrown when an evaluation asks for an unsupported operation.
 */
package calrira.expr;

public class NotSupportedException extends EvaluationException {

    public NotSupportedException(String message, Expression context) {
        super(message, context);
    }
    
}
