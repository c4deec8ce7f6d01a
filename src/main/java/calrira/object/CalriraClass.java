package calrira.object;

import calrira.expr.ContextFrame;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.ListExpression;
import calrira.expr.VariableDeclarationExpression;
import calrira.function.FunctionSignature;
import calrira.function.FunctionSource;

import java.util.Enumeration;

/**
 * An interface which takes a ListExpression of non-evaluated arguments and
 * produces an object of the given type.
 */
public interface CalriraClass {
    /**
     * Creates an instance of this type of object with the given arguments.
     * The ListExpression passed in has all arguments unevaluated!
     */
    public Expression createInstance(ListExpression args, Environment env)
                throws EvaluationException;

    /**
     * Get the function source for this class.
     * @param env the environment to use for variable names.
     */
    public FunctionSource getClassFunctionSource(Environment env) throws EvaluationException;

    /**
     *  Get the name of this class 
     */
    public String getName();

    /**
     * Get the class-level ContextFrame for this class.
     * @param env the environment in use
     */
    public ContextFrame getClassContextFrame(Environment env) throws EvaluationException;


    /**
     * Get the method signatures for this Calrira class
     */
    public Enumeration<FunctionSignature> getMethods();

    /**
     * Determines whether this klass implements the specified interface (by name)
     * @param name the name of the interface
     */
    public boolean implementsInterface(String name);


	// **************** BEGIN ClassLevelData-RELATED METHODS ****************

    /**
     * Get the instance variable with the given index.
     *
     * @param i  the index of the variable to return
     */
    public VariableDeclarationExpression getVariable(int i);


    /**
     * Get the number of variables declared in this class
     */
    public int getVariableCount();

	// **************** END ClassLevelData-RELATED METHODS ****************
}
