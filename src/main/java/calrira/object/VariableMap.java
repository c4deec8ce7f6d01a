package calrira.object;

import calrira.expr.BasicSymbolDefinition;
import calrira.expr.ConstrainedSymbolDefinition;
import calrira.expr.Constraint;
import calrira.expr.ConstraintFactory;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.SymbolDefinition;
import calrira.expr.VariableDeclarationExpression;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The class for storing variable maps for ContextFrames
 */

public class VariableMap {

    /**
     * A static Integer zero
     */
    private static final Integer ZERO = new Integer(0);


    /**
     * The property map, a Vector of VariableDeclarationExpressions
     */
    private Vector<VariableDeclarationExpression> variables;


    /**
     * True if the constraints vector has been initialized.
     */
    private volatile boolean constraintsInitialized;


    /**
     * The constraints on the values of each object.  These may be null if no
     * constraints exist for a given position in the array.
     */
    private Vector<Vector<Constraint>> constraints;


    /**
     * The map of variables to indices in the properties vector
     */
    private Hashtable<String, Integer> varMap;

    /**
     * Initialize a map of variable names to indices according to the
     * VariableDeclarationExpressions in varDecls.  Index 0 is reserved
     * for "this".
     *
     * @param varDecls a Vector of VariableDeclarationExpressions declaring the variables
     *    for which storage should be allocated.
     */
    public VariableMap(Vector<VariableDeclarationExpression> varDecls) {
        // The vector is held by reference; its order fixes every variable's index.
        variables = varDecls;
        constraintsInitialized = false;
        constraints = null;
        varMap = new Hashtable<String, Integer>();

        int len = varDecls.size();

        // "this" is always index 0, so declared variables start at 1. For declarations [a, b],
        // this=0, a=1, b=2.
        varMap.put("this", ZERO);

        for (int i = 0; i < len; i++) {
            VariableDeclarationExpression vde = variables.elementAt(i);
            // A repeated name keeps the index of its last declaration, and a declared "this"
            // replaces index 0.
            varMap.put(vde.getName(), new Integer(i+1));
        }
    }


    /**
     * Gets the index in the property vector of the named variable.  The zeroth
     * index is always reserved for the "this" variable.
     * @param name  the name of the variable whose index is desired
     * @return The index of the named variable, or -1 if that variable does not
     * exist in this map.
     */
    public int getIndex(String name) {
        Integer i = varMap.get(name);
        // Returns -1 for names not in the map.
        return (i == null ? -1 : i.intValue());
    }


    /**
     * Create and initialize an array of SymbolDefinitions according to the
     * variable declarations in this map.
     *
     * @param env the environment to use if variables need to be initialized or
     * constraints need to be evaluated.
     * @return the definitions, or null if no variables are declared
     * @throws EvaluationException if some error occurred initializing the variables
     */
    public SymbolDefinition[] createSymbolDefinitions(Environment env) throws EvaluationException {

        // Stays null when no variables are declared, and that null is returned.
        SymbolDefinition[] values = null;

        // Create the constraint vector if it does not yet exist.
        if (! constraintsInitialized) {
            // Constraints are built once per map, shared by all instances, and built lazily
            // because they need an environment.
            synchronized (this) {
                if (! constraintsInitialized)
                    initializeConstraints(env);
            }
        }

        int len = variables.size();

        if (len != 0) {
            // One extra slot is reserved for "this".
            values = new SymbolDefinition[len + 1];

            values[0] = null;       // "this" pointer is null at the moment.

            // Initialize values of instance variables in the given environment
            for (int i = 0; i < len; i++) {
                VariableDeclarationExpression vde = variables.elementAt(i);
                // Constraint positions are not shifted: constraints[i] belongs to variables[i],
                // which is stored at values[i + 1].
                Vector<Constraint> constrList = constraints.elementAt(i);
                // The initial value is computed separately for each instance in the given
                // environment.
                Expression value = vde.getInitialValue(env);

                // A null constraint list gives an unconstrained definition.
                if (constrList == null)
                    values[i + 1] = new BasicSymbolDefinition(value);
                else
                    values[i + 1] = new ConstrainedSymbolDefinition(constrList, value);
            }
        }

        return values;
    }

    /**
     * Initializes the variable constraints for each member variable.
     * This method should NOT be called unless constraintsInitialized
     * is false.
     * @param env the environment in which to evaluate the constraints
     * @throws EvaluationException  if some error occurred initializing the variables
     */
    private void initializeConstraints(Environment env) throws EvaluationException {
        // The flag is set only after constraints are fully built. If createConstraints throws,
        // the flag stays clear and a later call builds them again.
        synchronized (this) {
            if (! constraintsInitialized) {
                int len = variables.size();
                // Elements are added in declaration order, so each position matches its variable.
                Vector<Vector<Constraint>> built = new Vector<Vector<Constraint>>(len);

                ConstraintFactory cf = env.getConstraintFactory();

                // loop through the declared variables
                for (int pos = 0; pos < len; pos++) {
                    VariableDeclarationExpression vde = variables.elementAt(pos);

                    Vector<String> constrList = vde.getConstraints();

                    // if there are constraints defined, turn those names into
                    // actual constraints
                    if (constrList == null || constrList.size() == 0) {
                        built.addElement(null);
                    } else {
                        built.addElement(cf.createConstraints(constrList));
                    }
                }
                constraints = built;
                constraintsInitialized = true;
            }
        }
    }
}
