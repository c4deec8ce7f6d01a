package calrira.object;

import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;

/**
 * A simple interface that describes the interface to managers of Objects
 */

public interface ObjectManager {

    /**
     * Add a new ObjectSource.
     * @param os the new ObjectSource to add.
     */
    public void addSource(ObjectSource os);


    /**
     * Remove an ObjectSource with the given name.  If the specified
     * ObjectSource does not exist, no action is taken.
     * @param name the name of the ObjectSource to remove.
     */
    public void removeSource(String name);


    /**
     * Construct an object with the given name and arguments.
     * @param name the name of the object to construct
     * @param args the unevaluated arguments to pass to the designated
     *   object constructor.
     * @param env the environment to pass to the constructor while performing its
     *   construction.
     * @throws EvaluationException if the object could not be constructed.
     */
    public Expression construct(String name, Expression args, Environment env) 
                throws EvaluationException;

}
