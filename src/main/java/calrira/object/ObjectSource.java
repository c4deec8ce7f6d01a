package calrira.object;

import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.ListExpression;

/**
 * A simple interface that describes the interface to single Object
 * sources.
 *
 */

public interface ObjectSource {

    /**
     * Get the name of this source.
     */
    public String getName();


    /**
     * Construct an object with this object constructor
     * and the given arguments.
     * @param name the name of the object to construct
     * @param args the unevaluated arguments to pass to the designated
     *      object constructor
     * @param env the environment to pass to the constructor while performing its
     *   construction.
     * @throws EvaluationException if the object could not be constructed.
     */
    public Expression construct(String name, ListExpression args, Environment env)
                throws EvaluationException;
}
