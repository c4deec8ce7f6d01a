package calrira.graphics;

import calrira.expr.Environment;

import java.util.Vector;

/**
 * A generic class that maintains a stack of transforms or other objects that can be saved and restored.  Attempts to pop
 * more than the number of elements currently on the stack will cause a warning to be issued.
 */
public class SaveStack<T> {

    // These functions implement a gstate save stack.

    ///////////// Fields

    private Vector<T> stack = null;
    /**
     * Index of the last element, or -1 when empty. It always equals the stack size minus one, and
     * the stack is created on the first push.
     */
    private int top = -1;

    /**
     * Each entry is the value of top at the time save() ran.
     */
    private Vector<Integer> saveStack = null;
    private int saveStackTop = -1;

    private Environment env;

    
    ///////////// Methods

    /**
     * The constructor, requiring an environment for output.
     */
    
    public SaveStack( Environment env ) {
        this.env = env;
    }


    public T getTopElement() {
        if (stack == null || top < 0)
            return null;

        return stack.elementAt(top);
    }
    

    public boolean isEmpty() {
        if (stack == null || top < 0)
            return true;

        return false;
    }


    public void push( T el ) {
        if (stack == null)
            stack = new Vector<T>();

        stack.addElement(el);
        top++;
    }


    private void pop() {
        if (stack != null && top >= 0) {
            stack.removeElementAt(top);
            top--;
        } else {
            env.outputln("Error:  SaveStack.pop():  popping from empty stack.");
        }
    }


    /**
     * Saves the current position of the top of the stack so that it can later
     * be restored in one step.
     *
     * @return Index of the entry on the save stack.
     */

    public int save() {
        if (saveStack == null)
            saveStack = new Vector<Integer>();
    
        // Records top, not size, so a save on an empty stack records -1.
        saveStack.addElement( Integer.valueOf(top) );
        saveStackTop++;

        // The returned index is the argument restoreToCount expects.
        return saveStackTop;
    }


    /**
     * Pops off everything on the stack back to the last save.
     */

    public void restore() {
        if (saveStack == null || saveStackTop < 0) {
            env.outputln("Error:  SaveStack.restore():  popping from empty save stack.");
            return;
        }

        int stackLoc = saveStack.elementAt(saveStackTop).intValue();

        saveStack.removeElementAt(saveStackTop);
        saveStackTop--;

        if (stack != null) {
            // Truncating to stackLoc+1 keeps the element that was on top at save(). For example,
            // after push a, push b, save, push c, a restore leaves a and b, with b on top.
            stack.setSize(stackLoc+1);
        }

        top = stackLoc;
    }


    /**
     * Restores the stack to the given save point, discarding that save point
     * and all later ones.
     *
     * @return the number of elements popped
     */

    public int restoreToCount( int currentNextElement ) {
        if (saveStack == null || saveStackTop < 0) {
            env.outputln("Error:  SaveStack.restoreToCount():  popping from empty save stack.");
            return 0;
        }

        // currentNextElement is a save-stack index as returned by save(). That save and all later
        // ones are dropped.
        int stackLoc = saveStack.elementAt(currentNextElement).intValue();
        saveStack.setSize(currentNextElement);

        saveStackTop = currentNextElement - 1;

        if (stack != null) {
            stack.setSize(stackLoc+1);
        }

        // The number of elements discarded. For example, top 5 going back to a saved 2 gives 3.
        int retval = top - stackLoc;

        top = stackLoc;

        return retval;
    }


    /**
     * Pops off everything on the stack and clears the save stack
     * This is more efficient than repeatedly popping.
     */

    public void clear() {
        if (stack != null)
            stack.setSize(0);
        top = -1;

        if (saveStack != null)
            saveStack.setSize(0);
        saveStackTop = -1;
    }
}
