package calrira.java;

import calrira.expr.EvaluationException;
import calrira.expr.Expression;

/**
 * This is thrown when no constructor for a Java class can be found matching
 * a given set of parameters.
 *
 */
public class NoSuchConstructorException extends EvaluationException
{
    public NoSuchConstructorException(String text, Expression e)
    {
        // The offending expression travels with the message so the failure can be reported against
        // it.
        super(text, e);
    }
}
