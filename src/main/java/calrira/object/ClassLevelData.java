package calrira.object;

import calrira.expr.BasicContextFrame;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.SecuredContextFrame;
import calrira.expr.SymbolDefinition;
import calrira.expr.UndefExpression;
import calrira.expr.VariableDeclarationExpression;
import calrira.function.BasicFunctionSource;
import calrira.function.FunctionDefinition;
import calrira.function.FunctionSource;

import java.util.Vector;

/**
 * A class that represents class-level data, the data that belongs to the metaclass of
 * the given class, including class methods and class variables.
 * The class data is built up during parsing / creation of the CalriraClass objects.
 *
 * The class-level data gets initialized later.
 */

public class ClassLevelData {
    /** Name of the class to which we belong. */
    private String name;
    
    // Declarations of class variables.  During parsing, these get added to this
    // vector.  Initialization of these is deferred.
    private Vector<VariableDeclarationExpression> classVariables;

    /** All class-level methods (like Java's static) of this class.
     * This includes constructors.
     */
    private BasicFunctionSource classMethods;

    /** The context frame holding the class variables. */
    private SecuredContextFrame classFrame;

    /** Did we initialize the class variables? */
    private boolean initialized;
    
    /** Initialize an empty ClassLevelData. */
    public ClassLevelData(String name) {
        this.name = name;
        this.classVariables = new Vector<VariableDeclarationExpression>();
        classMethods = null;
        classFrame = null;
        initialized = false;
    }

    /** Add a new class variable to this class. */
    public void addClassVariable(VariableDeclarationExpression var) {
        classVariables.addElement(var);
    }
    
    /**
     * Return the context frame containing the class variables.  Returns
     * null if there are no class variables.
     */
    public synchronized BasicContextFrame getClassContextFrame(Environment env)
        throws EvaluationException {
        // Lookup is lazy. The frame stays null when there are no class variables.
        if (!initialized)
            initializeClassVariables(env);

        return classFrame;
    }
    
    /**
     * Add a new class method (like Java's static) to this class.
     */
    public void addClassMethod(String name, FunctionDefinition fd) {
        if (classMethods == null)
            classMethods = new BasicFunctionSource("class " + this.name);
        
        classMethods.addFunctionDefinition(name, fd);
    }
    
    /** Returns the number of class variables declared in this class */
    public int getVariableCount() {
        return classVariables.size();
    }
    
    /**
     * Returns the VariableDeclarationExpression for the Nth variable declared as a class variable by this class.
     */
    public VariableDeclarationExpression getVariable(int i) {
        return classVariables.elementAt(i);
    }
    
    /**
     * Get a class variable's value.
     */
    public Expression getValue(String name, Environment env) throws EvaluationException {
        SymbolDefinition def;

        def = getClassContextFrame(env).getSymbolDefinition(name, false, env);

        // An undeclared class variable reads as UNDEF rather than throwing.
        if (def == null)
            return UndefExpression.UNDEF;
        else
            return def.getValue();
    }

    /** Returns the class method container for all class-level methods (like Java's static)
     * of this class.
     * Will return null if there are no class methods.
     */
    public synchronized FunctionSource getClassFunctionSource(Environment env)
        throws EvaluationException {
        // Asking for the methods also evaluates the class-variable initializers, because both
        // share one initialization step.
        if (!initialized)
            initializeClassVariables(env);

        return classMethods;
    }

    /**
     * Creates the class context frame and declares and initializes the
     * class variables in it, if that hasn't already been done.
     */
    void initializeClassVariables(Environment env) throws EvaluationException {
        if (!initialized) {
            synchronized(this) {
                if (!initialized) {
                    // The flag is set before the initializers run. A re-entrant call from an
                    // initializer on the same thread therefore returns at once instead of
                    // recursing, and a failed setup is not retried.
                    initialized = true;
                    int sz;

                    sz = classVariables.size();

                    if (sz > 0) {
                        classFrame = new SecuredContextFrame(name);

                        // Make the class frame current while the initial
                        // values are evaluated.
                        env.addContextFrame(classFrame, true);

                        int i;
                        for (i=0; i<sz; i++) {
                            VariableDeclarationExpression varDecl;

                            try {
                                varDecl = classVariables.elementAt(i);

                                frameDeclare(varDecl, env);
                            } catch (Throwable t) {
                                env.removeContextFrame();
                                classFrame.setCanCreateNewVariables(false);
                                throw t;
                            }
                        }

                        env.removeContextFrame();
                        // Once all declarations are made, no further variables can be created in
                        // the class frame.
                        classFrame.setCanCreateNewVariables(false);
                    }
                }
            }
        }
    }

    /** Declares the given class variable in the class frame with its initial value. */
    private void frameDeclare(VariableDeclarationExpression varDecl, Environment env)
        throws EvaluationException {
        // Constraints are built from the declaration, and the initial value is evaluated while the
        // class frame is current.
        classFrame.declareVariable(varDecl.getName(),
                                   env.getConstraintFactory()
                                     .createConstraints(varDecl.getConstraints()),
                                   varDecl.getInitialValue(env),
                                   env);
    }
}
