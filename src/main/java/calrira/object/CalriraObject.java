package calrira.object;

import calrira.expr.ContextFrame;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.function.FunctionSource;

/**
 * This interface describes the external behavior of objects in Calrira.
 *
 * @see CalriraClass
 */
public interface CalriraObject {

    /**
     * This method gets the function source for this
     * instance of the class.  This provides a layer of
     * indirection between the object and the older notion of
     * a function source.  Function sources are closely tied
     * to objects in Calrira.
     *
     * The function source is an "adapter" between the object
     * and the oldest concept of a "pure" function in Calrira.
     *
     * @param env The environment in which to call the function
     */
    public FunctionSource getFunctionSource(Environment env) throws EvaluationException;



    /**
     * Gets an object ContextFrame for this object, to be searched by an Environment for
     * name resolution.  This represents the "open scope" or "this." while the
     * methods in a function source backed by this class represent the functions
     * accessible.
     */
    public ContextFrame getContextFrame(Environment env) throws EvaluationException;


    /**
     * Returns true if this object can behave as if it implements the interface
     * or class with the specified name.
     */
    public boolean isA(String name);

    
}
