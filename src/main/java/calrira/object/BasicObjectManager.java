package calrira.object;

import calrira.expr.BasicListExpression;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.ListExpression;

import java.util.Vector;

/**
 * A BasicObjectManager constructs objects by asking each of its
 * ObjectSources in turn.
 */

public class BasicObjectManager implements ObjectManager {
    /** A Vector of all of the sources of objects that we have */
    private Vector<ObjectSource> sources;

    public BasicObjectManager() {
        sources = new Vector<ObjectSource>();
    }

    public Expression construct(String name, Expression args, Environment env)
        throws EvaluationException {
        Expression r = null;
        int size = sources.size();
	
        // Expand the "args" expression into a ListExpression if it
        // was not already.
        ListExpression argsList = null;
	
        // A single argument that is not a list is wrapped in a one-element list. Null arguments
        // stay null and are passed to each source as null.
        if (args != null) {
            if (args instanceof ListExpression)
                argsList = (ListExpression) args;
            else {
                BasicListExpression ble = new BasicListExpression(1);
                ble.appendChild(args);
                argsList = ble;
            }
        }
	
        // Sources are asked in the order they were added, and the first non-null result wins. The
        // result is null if no source knows the name.
        for (int i=0; i<size; i++) {
            ObjectSource s;

            try {
                // If the vector shrank while looping, the search ends here with null, since no
                // earlier source matched.
                s = sources.elementAt(i);
            } catch (ArrayIndexOutOfBoundsException aioobe) {
                return r;
            }
	    
            r = s.construct(name, argsList, env);
            // Was it in this source?
            if (r != null)
                break;
        }

        return r;
    }


    /** Add a ObjectSource to this manager.  If the source is already in this
    manager, will do nothing.  Comparison is done by name */
    public void addSource(ObjectSource us) {

        // A second source with an existing name is ignored, and the first one keeps its place in
        // the search order.
        int size = sources.size();

        // Check if we already have a source by this name.  If so, return
        for (int i=0; i<size; i++) {
            try {
                ObjectSource s = sources.elementAt(i);

                if (s.getName().equals(us.getName()))
                    return;
            } catch (ArrayIndexOutOfBoundsException aioobe) {
                // Source was removed meanwhile; keep going.
            }
        }

        // It wasn't in there
        sources.addElement(us);
    }

    /** Remove a ObjectSource from the manager.  If the source does
    not exist, does nothing.  Comparison is done by name */
    public void removeSource(String name) {
        int size = sources.size();

        // Find the source by this name and remove it
        for (int i=0; i<size; i++) {
            try {
                ObjectSource s = sources.elementAt(i);

                // Only the first match is removed, which suffices because addSource never admits
                // two sources with the same name.
                if (s.getName().equals(name)) {
                    sources.removeElementAt(i);
                    return;
                }
            } catch (ArrayIndexOutOfBoundsException aioobe) {
                // Source was removed meanwhile; keep going.
            }
        }
    }
}
