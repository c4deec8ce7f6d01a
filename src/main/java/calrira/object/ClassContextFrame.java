package calrira.object;

import calrira.expr.CannotAssignException;
import calrira.expr.Constraint;
import calrira.expr.ContextFrame;
import calrira.expr.Environment;
import calrira.expr.Expression;
import calrira.expr.CalriraSecurityException;
import calrira.expr.SymbolDefinition;
import calrira.expr.VariableExistsException;

import java.util.Vector;

/**
 * A ClassContextFrame chains the class-level and instance context frames
 * of an object together so that both class and instance variables can
 * be found through one frame.
 */

public class ClassContextFrame implements ContextFrame, ThisContextFrame {
    private ContextFrame classFrame;
    private FixedSizeContextFrame instanceFrame;

    public ClassContextFrame(ContextFrame classFrame, FixedSizeContextFrame instanceFrame) {
        this.classFrame = classFrame;
        this.instanceFrame = instanceFrame;
    }

    public ClassContextFrame(ClassContextFrame o, int deep) {
        // The class frame is shared, so class variables changed through any instance or copy are
        // seen by all of them.
        this.classFrame = o.classFrame;  // The class frame is shared, not copied.
        this.instanceFrame = o.instanceFrame.deepCopy(deep);
    }
    
    /** Returns a symbol's definition.  Looks first in the variables of
     * the class, then, if not defined there, in the variables of the object. */
    public SymbolDefinition getSymbolDefinition(String name, boolean create, Environment env)
        throws CannotAssignException, CalriraSecurityException {
        // Class variables are looked up first and shadow an instance variable of the same name. A
        // CannotAssignException from the class frame drops through to the instance frame.
        SymbolDefinition val;

        // First we look at the class variables of the class to see if
        // it's in the class scope.
        try {
            if (classFrame != null) {
                val = classFrame.getSymbolDefinition(name, create, env);
                
                if (val != null) {
                    return val;
                }
            }
        } catch (CannotAssignException cae) {
            // Fall through and try the instance variables.
        }

        // Now we look at the variables of the object.
        if (instanceFrame != null)
            val = instanceFrame.getSymbolDefinition(name, create, env);
        else
            val = null;
        
        return val;
    }
    
    public SymbolDefinition setSymbolDefinition(String name, Expression newValue, Environment env)
        throws CannotAssignException, CalriraSecurityException {
        // Assignment tries the instance frame first, the reverse of lookup. So for a name present
        // in both frames, reads see the class variable while writes go to the instance variable.
        SymbolDefinition val;

        // First we look at the instance variables of the object.
        try {
            if (instanceFrame != null) {
                val = instanceFrame.setSymbolDefinition(name, newValue, env);

                // Did we succeed?
                if (val != null) {
                    return val;
                }
            }
        } catch(CannotAssignException cae) {
            // Fall through and try the class variables.
        }

        // Now we look at the class variables of the class to see if
        // it's in the scope.
        if (classFrame != null) {
            val = classFrame.setSymbolDefinition(name, newValue, env);
        } else
            val = null;

        return val;
    }

    /** New variables cannot be declared in an object; always throws
     * CannotAssignException. */
    public SymbolDefinition declareVariable(String varName, Vector<Constraint> constraintVector,
                                            Expression value, Environment env)
        throws VariableExistsException, CannotAssignException {
        throw new CannotAssignException("Cannot add new fields to class.", value);
    }

    public boolean canCreateNewVariables()
    {
        return false;
    }

    public boolean canModifyVariables()
    {
        return true;
    }

    public void setThis(Expression thisVal) {
        // Only the instance frame records "this". The class frame is shared across objects and
        // cannot hold one owner.
        instanceFrame.setThis(thisVal);
    }

    public ClassContextFrame deepCopy(int recursive) {
        return new ClassContextFrame(this, recursive);
    }
}
