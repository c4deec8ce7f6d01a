package calrira.format;

import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;

/**
 * This describes a generic object of a type which can be formatted
 * for output, for example, to the console.
 */
public interface FormattableObject extends Expression {

    /**
     * The input formatter reads these values through DictUtils.makeDict to build a dictionary.
     */
    public Expression getValue(final String name,
                               final Environment env)
            throws EvaluationException;

}
