package calrira.object;

import calrira.expr.BasicSymbolDefinition;
import calrira.expr.CannotAssignException;
import calrira.expr.Constraint;
import calrira.expr.ContextFrame;
import calrira.expr.DeepCopyable;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.SymbolDefinition;
import calrira.expr.UnmodifiableSymbolDefinition;
import calrira.expr.VariableExistsException;

import java.util.Vector;

/**
 * This class represents an object consisting of a fixed set of variables
 * which already exist.
 */
public class FixedSizeContextFrame implements ContextFrame, ThisContextFrame {
     /**
     * The map of variables to indices in the properties vector
     */
    private VariableMap varMap;

    /**
     * The values property vector.  The item at index 0 is an UnmodifiableSymbolDefinition
     * pointer back to the object itself.
     */
    private SymbolDefinition[] values;


    /**
     * This constructor allocates and initializes the property vector according
     * to the declarations in map.
     * @param map the map of variables for which storage is allocated
     * @param env Environment to use when creating the variables
     * @throws calrira.expr.EvaluationException
     */
    public FixedSizeContextFrame(VariableMap map, Environment env) throws EvaluationException {
        // The map is shared, not copied. createSymbolDefinitions returns null when the map
        // declares no variables, so values is null in that case.
        varMap = map;
        values = map.createSymbolDefinitions(env);
    }


    /**
     * Initialize an instance of this class which is a copy of the given
     * object.  Values are deep-copied (to the given depth) when they support
     * it; the "this" pointer is not copied.
     * @param fscf the object to copy
     * @param depth the copy depth
     */
    public FixedSizeContextFrame(FixedSizeContextFrame fscf, int depth) {
        // clone the object
        varMap = fscf.varMap;

        // Copies share varMap because names map to the same indices in every instance.
        int len = fscf.values.length;
        values = new SymbolDefinition[len];

        // Starts at 1, so slot 0 ("this") stays null until setThis is called on the copy.
        for (int i=1; i<len; i++) {
            Expression val = fscf.values[i].getValue();

            // Negative depth passes through unchanged, 0 stays 0, and a positive depth drops by
            // one per level. For example, depth 3 copies member values with depth 2.
            int newDepth = (depth < 0 ? depth : ((depth == 0) ? 0 : depth-1));

            // If this is a "deep copy" and we know how
            if (depth != 0 && val instanceof DeepCopyable) {
                // With depth 0, or with a value that is not DeepCopyable, the value object is
                // shared with the source frame.
                val = ((DeepCopyable) val).deepCopy(newDepth);
            }

            // Each copied slot is a new BasicSymbolDefinition, whatever kind of definition the
            // source slot held.
            values[i] = new BasicSymbolDefinition(val);
        }
        
    }

    /**
     * Get the SymbolDefinition for the variable with the given name.
     * Returns null if the variable does not exist.  No variables are ever
     * created, regardless of <code>createIt</code>.
     *
     * @param name the name of the variable for which the definition is desired
     * @param createIt ignored
     * @return the definition, or null if no definition exists.
     */
    public SymbolDefinition getSymbolDefinition(String name, boolean createIt, Environment env) {
        // An unknown name maps to -1 and gives null; "this" maps to index 0 and is returned here.
        int i = varMap.getIndex(name);
        return (i == -1 ? null : values[i]);
    }

    /**
     * Sets the given variable to the given value in this ContextFrame.
     *
     * @param name  the name of the variable to look up
     * @param newVal the new value to which the variable is to be assigned
     * @return the SymbolDefinition assigned
     * @throws CannotAssignException If the variable does not exist in this
     * class or is the "this" pointer.
     */
    public SymbolDefinition setSymbolDefinition(String name, Expression newVal, Environment env) 
                throws CannotAssignException {
        // getIndex gives -1 for an unknown name and 0 for "this", so i < 1 rejects both.
        int i = varMap.getIndex(name);

        // Make sure the variable is both in this class and not the "this" pointer.
        if (i < 1) 
            throw new CannotAssignException("FixedSizeContextFrame: Variable " + name + " does not exist in class.", newVal);

        SymbolDefinition sd = values[i];
        // The existing definition is updated in place, so anyone holding it, such as
        // ObjectDerefExpression's cache, sees the new value.
        sd.setValue(newVal);
        return sd;
    }

    /**
     * Always fails, as no new variables may be declared in this frame.
     *
     * @param name  the name of the variable to declare
     * @param initialVal the initial value of the variable
     * @throws VariableExistsException always
     */
    public SymbolDefinition declareVariable(String name, Vector<Constraint> constraints, Expression initialVal, Environment env) 
            throws VariableExistsException, CannotAssignException {

        // Even a name that is not yet present is refused, because the set of slots is fixed by the
        // VariableMap.
        throw new VariableExistsException("FixedSizeContextFrame:  Cannot declare new variables: " + name, initialVal);
    }

    /**
     * Determine if this instance allows the creation of new Variables.
     */
    public boolean canCreateNewVariables() {
        return false;
    }
        
    /**
     * Determine if this instance allows the modification of existing Variables.
     */
    public boolean canModifyVariables() {
        return true;
    }

    /**
     * Sets the value of the "this" pointer to the specified expression.  This
     * is not part of the ContextFrame interface; it implements the
     * ThisContextFrame interface.
     */
    public void setThis(Expression thiz) {
        // Replaces slot 0 silently on every call; there is no check for an existing "this".
        values[0] = new UnmodifiableSymbolDefinition(thiz);
    }


    /**
     * Create a copy of this FixedSizeContextFrame.
     */
    public FixedSizeContextFrame deepCopy(int depth) {
        return new FixedSizeContextFrame(this, depth);
    }

}
