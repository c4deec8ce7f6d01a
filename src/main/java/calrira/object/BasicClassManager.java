package calrira.object;

import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.ListExpression;
import calrira.units.BasicManager;

/**
 * A BasicClassManager is a BasicManager<CalriraClass> which can be used by
 * calrira-specific classes to implement classes.  Note that this
 * manager only returns raw CalriraClasses not CalriraObjects.
 */

public class BasicClassManager extends BasicManager<CalriraClass> implements ClassManager, ObjectSource {
    /** Returns "BasicClassManager" */
    public String getName() {
        return "BasicClassManager";
    }

    /** Returns the class by given (case sensitive) name */
    public CalriraClass getClass(String name) {
        // Names are matched exactly, including case.
        return get(name);
    }

    /** Constructs a new instance of the given class.  The second and
     * third parameters are the constructor arguments and environment.
     * If the class is not in this manager, will return null. */
    public Expression construct(String className, ListExpression args,
                                Environment env) throws EvaluationException {
        // An unknown class name gives null, not an exception. BasicObjectManager treats a null
        // result as "not here" and asks its next source.
        CalriraClass fc = getClass(className);
        if (fc == null)
            return null;
        else
            return fc.createInstance(args, env);
    }

}
