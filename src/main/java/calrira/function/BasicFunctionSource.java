package calrira.function;

import calrira.expr.Environment;
import calrira.expr.ListExpression;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * A class for tracking a group of related function definitions and supplying
 * those functions when requested.  This is essentially a dictionary of
 * names and function definitions that are indexed by name and arity.
 *
 * New function definitions are added via {@link #addFunctionDefinition} and found
 * via {@link #getBestMatch}
 */
public class BasicFunctionSource implements WritableFunctionSource {
    private static final boolean DEBUG = false;

    /**
     * The name of this function provider.
     */
    private String name;

    /**
     * Only read when a new definition replaces one with the same name and argument count; inserts
     * never warn.
     */
    private boolean warnOnRedefine;

    /**
     * The table of function definitions.
     */
    private Hashtable<String, Vector<FunctionDefinition>> funcTable;

    /**
     * Create a new function provider with the specified name.
     *
     * @param name The name of this function provider.  This may be an empty string,
     *        but it should be unique if added to any
     *        {@link calrira.function.MultipleFunctionSource} as the name of one
     *        of the contained sources.
     */
    public BasicFunctionSource( String name ) {
        this.name = name;
        warnOnRedefine = false;
        funcTable = new Hashtable<String, Vector<FunctionDefinition>>();
    }

    /**
     * Create a new function provider with the specified name.
     *
     * @param name The name of this function provider.  This may be an empty string,
     * but it should be unique if added to any
     * {@link calrira.function.MultipleFunctionSource} as the name of one
     * of the contained sources.
     *
     * @param warnOnRedefine If true, print a warning message anytime a function is redefined, e.g.
     * when either initializing the Calrira environment or executing the
     * "load" function.  Useful for debugging.
     *
     * @see #getBestMatch
     */
    public BasicFunctionSource( String name, boolean warnOnRedefine ) {
        this( name );
        this.warnOnRedefine = warnOnRedefine;
    }

    /**
     * If true, print a warning message anytime a function is redefined, e.g.
     * when either initializing the Calrira environment or executing the
     * "load" function.  Useful for debugging.
     *
     * @param warnOnRedefine If true, print a warning when functions are redefined.
     */
    public void setWarnOnRedefine( boolean warnOnRedefine ) {
        this.warnOnRedefine = warnOnRedefine;
    }

    /**
     * Get the name of this function provider.
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * Add a new function definition to a function provider.
     *
     * @param name The name of the function
     * @param fdf  The function definition providing the new fucntion.
     */
    @Override
    public void addFunctionDefinition(String name, FunctionDefinition fdf) {
        // Each name's vector is kept sorted by ascending argument count, with at most one
        // definition per count; getBestMatch depends on this order.
        Vector<FunctionDefinition> funcVect = funcTable.get(name);

        int numArgs;

        // First definition for this name, so there is nothing to order against and numArgs is not
        // needed.
        if (funcVect == null) {
            // No functions defined with the same name.  Put in a new vector.
            funcVect = new Vector<FunctionDefinition>(1);
            funcVect.addElement(fdf);
        } else {
            // At least one function with the same name.  Search vector to see if the table needs
            // to be replaced or if we should add another function to the table.  The table is
            // ordered by number of formal parameters.
            int vectSize = funcVect.size();
            numArgs = fdf.getArgumentCount();

            // Search the list, looking for the first function that takes
            // at least as many arguments as the one that we're trying to add.
            int pos = 0;
            // Stops at the first entry taking at least numArgs arguments, or runs off the end when
            // every entry takes fewer.
            while (pos < vectSize) {
                int maxArgs = funcVect.elementAt(pos).getArgumentCount();
                if (numArgs > maxArgs)
                    pos++;
                else
                    break;
            }

            // At this point, pos is either past the end of the list or points
            // right at a function where either the arg count does not exist
            // in the list or the arg count exists and we need to patch it.
            if (pos < vectSize && numArgs == funcVect.elementAt(pos).getArgumentCount()) {
                // An equal argument count replaces in place, which keeps both the ordering and the
                // one-per-count rule. With counts [1, 3], adding a 3-argument definition replaces
                // index 1, while adding a 2-argument one inserts there, giving [1, 2, 3].
                funcVect.setElementAt(fdf, pos);
                if (warnOnRedefine)
                    System.err.println("Warning: redefining function " + name + " with "
                                       + numArgs + " arguments.");
            } else {
                // Inserting before the first larger count keeps the vector sorted; when pos equals
                // vectSize this appends.
                funcVect.insertElementAt(fdf, pos);
            }
        }

        // And put the vector back in the table.
        funcTable.put(name, funcVect);
    }

    /**
     * Get the best matching function in this provider, given a function
     * name and (currently) evaluated arguments.  The actual resolution of
     * symbols etc., will happen later when the function is called.
     *
     * Note that this method may return a function defined by different number of actual
     * arguments (of any number) if the remaining arguments in the definition can be
     * filled by default values.
     *
     * @param name The name of the function.
     * @param args The actual arg list that will be bound to the function.
     * @param env The environment to evaluate the arguments in.
     * @return An FunctionDefinition object if a reasonable match is found, or null if no
     * function definition exists for the specified number of parameters or less.
     */
    @Override
    public FunctionDefinition getBestMatch(String name, ListExpression args,
                                           Environment env) {
        // Only the number of arguments is used here; the arguments themselves are not looked at.
        int numArgs = args.getChildCount();
        return getBestMatch(name, numArgs, env);
    }

    /**
     * Get the best matching function in this provider, given a function
     * name and (currently) evaluated arguments.  The actual resolution of
     * symbols etc., will happen later when the function is called.
     *
     * Note that this method may return a function defined by different number of actual
     * arguments (of any number) if the remaining arguments in the definition can be
     * filled by default values.
     *
     * @param name The name of the function.
     * @param numArgs The number of actual arguments that will be bound to the function.
     * @param env The environment to evaluate the arguments in.
     * @return An FunctionDefinition object if a reasonable match is found, or null if no
     * function definition exists for the specified number of parameters or less.
     */
    @Override
    public FunctionDefinition getBestMatch(String name, int numArgs, Environment env) {
        // An unknown name falls through and returns null.
        Vector<FunctionDefinition> funcVect = funcTable.get(name);
        if (funcVect != null) {
            // We have at least one function with the same name.
            // Search vector to see if any other entry has the same number of arguments.
            int size = funcVect.size();

            // The vector is sorted ascending, so an exact match always comes before any
            // larger-arity candidate, and among candidates filled by defaults the one with the
            // fewest parameters wins. Definitions taking fewer than numArgs are skipped and are
            // never returned.
            for ( int i = 0; i < size; i++ ) {
                FunctionDefinition nextFunc = funcVect.elementAt(i);
                int maxArgs = nextFunc.getArgumentCount();
                if (maxArgs == numArgs) {
                    return nextFunc;
                } else if (maxArgs > numArgs) {
                    // Check to see if all unbound args have default values.
                    boolean hasDefault = true;
                    // Every trailing parameter not covered by the call needs a default. Calling
                    // with 1 argument a definition of 3 requires defaults at indices 1 and 2.
                    for (int arg = numArgs; arg < maxArgs; arg++) {
                        if (nextFunc.getArgument(arg).getDefaultValue() == null) {
                            hasDefault = false;
                            break;
                        }
                    }

                    if (hasDefault)
                        return nextFunc;
                }
            }
        }

        // .. and, if we get here, there must not exist another function define for this number of args.
        return null;
    }

    @Override
    public Enumeration< FunctionDescriptor> getFunctionDescriptors() {
        // Names come out in Hashtable key order, not sorted; within a name, definitions come out
        // by ascending argument count.
        return new FunctionEnumerator();
    }


    private class FunctionEnumerator implements Enumeration<FunctionDescriptor> {
        private Enumeration<String> keyEnum;
        private Enumeration<FunctionDefinition> funcEnum;
        private String currentName;
        private FunctionDescriptor nextElement;


        public FunctionEnumerator() {
            keyEnum = funcTable.keys();
            funcEnum = null;

            // The first element is fetched ahead so hasMoreElements only has to test nextElement.
            getNextElement();
        }


        @Override
        public boolean hasMoreElements() {
            return (nextElement != null);
        }


        @Override
        public FunctionDescriptor nextElement() {
            if (nextElement == null)
                throw new NoSuchElementException();

            FunctionDescriptor r = nextElement;
            getNextElement();
            return r;
        }


        // Scroll the iterator and get the next element from both enumerations.
        private void getNextElement() {
            // funcEnum is null before the first name and after the current name's definitions run
            // out.
            if (funcEnum != null) {
                if (funcEnum.hasMoreElements()) {
                    nextElement =
                            new FunctionDescriptor(currentName, funcEnum.nextElement());
                    return;
                } else {
                    funcEnum = null;
                }
            }

            if (keyEnum != null) {
                if (keyEnum.hasMoreElements()) {
                    currentName = keyEnum.nextElement();

                    Vector<FunctionDefinition> v = funcTable.get(currentName);
                    // Vectors in the table always hold at least one definition, so the recursive
                    // call returns an element of this name at once rather than recursing further.
                    funcEnum = v.elements();
                    getNextElement();
                } else {
                    // Clearing keyEnum as well makes later calls leave nextElement null, so the
                    // enumeration stays exhausted.
                    nextElement = null;
                    keyEnum = null;
                }
            }
        }
    }
}
