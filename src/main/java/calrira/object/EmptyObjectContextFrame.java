package calrira.object;

import calrira.expr.CannotAssignException;
import calrira.expr.Constraint;
import calrira.expr.ContextFrame;
import calrira.expr.Environment;
import calrira.expr.Expression;
import calrira.expr.SymbolDefinition;
import calrira.expr.UnmodifiableSymbolDefinition;

import java.util.Vector;

/**
 * This class represents an object context with all symbols inaccessible
 * other than the "this" symbol.  No variables may be created, assigned or
 * declared in it.
 */
public class EmptyObjectContextFrame implements ContextFrame, ThisContextFrame {
    /**
     * The reference to the object represented by this context frame.
     */
    private SymbolDefinition thisSD;

    /**
     * A null argument leaves the "this" slot empty until setThis is called; deepCopy relies on
     * this.
     */
    public EmptyObjectContextFrame(Expression thiz) {
        if (thiz != null)
            thisSD = new UnmodifiableSymbolDefinition(thiz);
        else
            thisSD = null;
    }

    /**
     * Get the SymbolDefinition for the variable with the given name.
     * Only "this" can be found here.  If <code>createIt</code> is
     * <code>true</code> and the name is not "this", an exception is thrown,
     * since this frame cannot create variables.
     *
     * @param name the name of the variable for which the definition is desired
     * @param createIt <code>true</code> if a variable is to be created if none
     * exists, <code>false</code> if we just want to look up the variable
     * @param env the environment in use
     * @return the definition of "this", or null for any other name.
     */
    public SymbolDefinition getSymbolDefinition(String name, boolean createIt, Environment env) 
                throws CannotAssignException {
        // Only the exact name "this" resolves here; name must not be null.
        SymbolDefinition ret;
        if (name.equals("this"))
            ret = thisSD;
        else if (createIt)
            throw new CannotAssignException("EmptyObjectContextFrame: cannot careate variable.", thisSD.getValue());
        else
            ret = null;
        
        // Any other name gives null on a plain lookup, so an enclosing frame can still be
        // searched.
        return ret;        
    }

    /**
     * Always fails, as no variable in this frame may be assigned.
     *
     * @param name  the name of the variable to look up
     * @param newVal the new value to which the variable is to be assigned
     * @throws CannotAssignException always
     */
    public SymbolDefinition setSymbolDefinition(String name, Expression newVal, Environment env) 
                throws CannotAssignException {
        // Every assignment is rejected, including an assignment to "this" itself.
        throw new CannotAssignException("Cannot assign to " + name + " in this object.", thisSD.getValue());
    }

    /**
     * Always fails, as no variable may be declared in this frame.
     *
     * @param name  the name of the variable to declare
     * @param initialVal the initial value of the variable
     * @throws CannotAssignException always
     */
    public SymbolDefinition declareVariable(String name, Vector<Constraint> constraints, Expression initialVal, Environment env) 
                throws CannotAssignException {
        throw new CannotAssignException("Cannot declare variable " + name + " in this object.", thisSD.getValue());
    }

    /**
     * Determine if this instance allows the creation of new Variables.
     */
    public boolean canCreateNewVariables() {
        // Both flags are always false, matching the methods above that always throw.
        return false;
    }
        
    /**
     * Determine if this instance allows the modification of existing Variables.
     */
    public boolean canModifyVariables() {
        return false;
    }

    /**
     * Sets the value of the "this" pointer to the specified expression.  This
     * is not part of the ContextFrame interface; it implements the
     * ThisContextFrame interface.
     */
    public void setThis(Expression thiz) {
        // Overwriting an existing "this" is allowed; it only prints a warning and then replaces
        // the definition.
        if (thisSD != null)
            System.out.println("EmptyObjectContextFrame.setThis: overwriting existing 'this' pointer.");
        thisSD = new UnmodifiableSymbolDefinition(thiz);
    }

    /**
     * Create a copy of this EmptyObjectContext.  You should realize that
     * the "this" pointer, which is almost certainly an object, will NOT be
     * copied.
     */
    public EmptyObjectContextFrame deepCopy(int depth) {
        // The copy always starts without "this" and ignores depth. The caller must call setThis on
        // the copy before anything reads "this" from it.
        return new EmptyObjectContextFrame(null);
    }
}
