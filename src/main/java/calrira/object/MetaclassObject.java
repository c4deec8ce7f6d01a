package calrira.object;

import calrira.expr.BasicStringExpression;
import calrira.expr.ContextFrame;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.format.FormattableObject;
import calrira.function.FunctionSource;
import calrira.symbolic.MatchingContext;

/**
 * An object that represents a class itself, carries class-wide data in its
 * ContextFrame, and is stored in a variable in environments where the
 * class's name is in lexical scope.
 */
public class MetaclassObject implements CalriraObject, FormattableObject {
    /**
     * getExpressionType appends the class name to this prefix.
     */
    public final static String TYPE = "MetaclassObject";
    
    /**
     * The CalriraClass of which this object is an instance
     */
    private CalriraClass fClass;


    /**
     * The class-level data for this instance
     */
    private ClassLevelData classData;


    /**
     * True if the class-level data has been initialized
     */
    private volatile boolean initialized;


    /**
     * True while the class-level data is being initialized; guarded by this object's lock
     */
    private boolean initializing;


    /**
     * Construct a new MetaclassObject for the given class and its
     * class-level data.
     *
     * @param fClass  The class to which this object is an instance
     * @param clData  The class-level data
     */
    public MetaclassObject(CalriraClass fClass, ClassLevelData clData) {
        this.fClass = fClass;
        classData = clData;
        // Class-level variables are initialized lazily, on the first access through any of the
        // methods below.
        initialized = false;
    }


    /**
     * See documentation in CalriraObject.  We get the class-wide
     * FunctionSource.
     */
    public FunctionSource getFunctionSource(Environment env) throws EvaluationException {
        // Every access path initializes first, so class-level data is ready before its function
        // source is used.
        if (! initialized)
            initialize(env);
        return classData.getClassFunctionSource(env);
    }


    /**
     * Gets the CalriraClass to which this object belongs
     */
    public CalriraClass getCalriraClass() {
        return fClass;
    }


    /**
     * See documentation in CalriraObject.  We get the class-wide
     * ContextFrame.
     */
    public ContextFrame getContextFrame(Environment env) throws EvaluationException {
        if (! initialized)
            initialize(env);
        return classData.getClassContextFrame(env);
    }


    /**
     * This always initializes us and returns "this".
     */
    public Expression evaluate(Environment parent) throws EvaluationException {
        // Make sure the class variables are initialized
        if (! initialized)
            initialize(parent);

        return this;
    }


    /**
     * Explicitly initializes the various class-wide variables of this class.
     * @param env the environment to use when initilizing the class-wide variables.
     */
    void initialize(Environment env) throws EvaluationException {
        // Make sure the class variables are initialized
        if (! initialized) {
            // The outer check avoids locking once initialized; the inner check stops a second
            // thread from initializing again.
            synchronized (this) {
                if (! initialized && ! initializing) {
                    // The in-progress flag is set before initializeClassVariables runs, so a nested
                    // access during initialization does not start it again. The initialized flag is
                    // set only once it has finished, so other threads wait for it. If
                    // initialization throws, the flag is still set and it is not retried.
                    initializing = true;
                    try {
                        classData.initializeClassVariables(env);
                    } finally {
                        initialized = true;
                    }
                }
            }
        }
    }


    /** 
     * Returns true if this object can behave as if it implements the interface
     * or class with the specified name.  For a metaclass, this returns true
     * if the class can behave like its class name + "_class"
     */
    public boolean isA(String name) {
        // Only the name with a "_class" suffix matches. For class Foo, "Foo_class" matches but
        // "Foo" does not, so the metaclass does not pass constraints meant for Foo instances.
        return name.equals(fClass.getName() + "_class");
    }



    public boolean isConstant() {
        return false;
    }

    /**
     * The class name plus one child for each class-level variable.
     */
    public int getChildCount() {
        // Child 0 is the name string and children 1..n are the variables, hence the +1.
        return classData.getVariableCount() + 1;
    }


    /**
     * Get the AST node at the specified index.
     *
     * @param  i index of the child expression.
     * @return child  the child at the specified index
     */
    public Expression getChild(int i) {
        // Child i corresponds to class variable i - 1 because of the leading name child.
        if (i == 0)
            return new BasicStringExpression(fClass.getName() + "_class");
        else
            return classData.getVariable(i - 1);
    }

	// **************** BEGIN ClassLevelData-RELATED METHODS ****************

    /**
     * <p>Returns the value of the class-level instance variable with the given name.</p>
     *
     * @param name the name of the variable in question
     * @param env the environment in which to initialize the variable if needed
     */
    public Expression getValue(String name, Environment env) throws EvaluationException {
        // Make sure the class variables are initialized
        if (! initialized)
            initialize(env);

        return classData.getValue(name, env);
    }

	// **************** END ClassLevelData-RELATED METHODS ****************



    public boolean structureEquals(Expression other, MatchingContext context,
                                   Environment env, boolean numericEquality) {
        // Two metaclass objects are equal only if they are the same instance.
        return (this == other);

    }

    /**
     * Returns the expression type for this expression. 
     */
    public String getExpressionType() {
        return TYPE + fClass.getName();
    }
}
