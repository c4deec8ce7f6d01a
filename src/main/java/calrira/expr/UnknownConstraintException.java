package calrira.expr;

/**
 * An exception that occurs during evaluation when an unknown constraint has 
 * been referenced.
 */

public class UnknownConstraintException extends EvaluationException {


    /**
     * Constructs the exception from the given constraint name and Expression.
     *
     * @param symbolName The name of the constraint that was not found.
     * @param e The offending expression.
     */
    public UnknownConstraintException(String symbolName, Expression e) {
        // The name is quoted in the message; a name foo gives: Constraint "foo" was not found.
        super("Constraint \"" + symbolName + "\" was not found.", e);
    }

}
