package calrira.object;

import calrira.expr.Constraint;
import calrira.expr.ConstraintException;
import calrira.expr.EnumerationStacker;
import calrira.expr.Expression;
import calrira.units.Source;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A simple source for Calrira-class-based constraints
 */

public class CalriraClassConstraintSource implements Source<Constraint> {

    /**
     * Both managers are consulted at lookup time, not when this source is built.
     */
    private ClassManager classMgr;
    private InterfaceManager interfaceMgr;
    /**
     * Constraints are cached by name so that repeated lookups return the same instance.
     */
    private Hashtable<String, CalriraClassConstraint> constrDict;

    /**
     * Constructor.  You must specify the class and interface managers used
     * to look up names at creation time.
     */
    public CalriraClassConstraintSource(ClassManager classMgr, InterfaceManager interfaceMgr) {
        this.classMgr = classMgr;
        this.interfaceMgr = interfaceMgr;

        constrDict = new Hashtable<String, CalriraClassConstraint>();
    }

    public String getName() {
        return "CalriraClassConstraintSource";
    }

    /**
     * Return the constraint with the given name.  Constraints are created
     * for Calrira classes or Calrira interfaces with that name and cached.
     *
     * @param name  the name of the Calrira class or interface for which a constraint
     *              is desired
     * @return      a CalriraClassConstraint for that class or interface, or null if no
     *              such class or interface is defined.
     */
    public Constraint get(String name) {
        // A cached constraint is returned without consulting the managers again.
        CalriraClassConstraint constr = constrDict.get(name);

        if (constr == null) {
            // Classes are checked before interfaces. Both cases build the same kind of constraint,
            // because it tests only isA by name.
            if (classMgr.getClass(name) != null) {
                constr = new CalriraClassConstraint(name);
                constrDict.put(name, constr);
            } else if (interfaceMgr.getInterface(name) != null) {
                constr = new CalriraClassConstraint(name);
                constrDict.put(name, constr);
            } else {
                // Unknown names are not cached, so a class or interface defined later is found on
                // the next call.
                constr = null;
            }
        }

        return constr;
    }

    /**
     * Return an enumeration of all the class and interface names available
     * in this collection.
     * @return  an enumeration of all the names of Calrira classes and interfaces
     *          for which this collection can return constraints.
     */
    public Enumeration<String> getNames() {
        EnumerationStacker<String> ret = new EnumerationStacker<String>();
        ret.addEnumeration(classMgr.getNames());
        ret.addEnumeration(interfaceMgr.getNames());
        return ret;
    }


    /*******************************
     * Nested Classes
     *******************************/

    public static class CalriraClassConstraint implements Constraint {

        private String name;

        public CalriraClassConstraint(String name) {
            this.name = name;
        }

        /**
         * Determines if a given Expression meets this Constraint.  The expression must
         * be a CalriraObject that is a member of the named class or interface.
         *
         * @param expr the Expression to check
         * @return true if the expression meets the constraint, false otherwise
         */
        public boolean meetsConstraint(Expression expr) {
            // A non-object simply fails the check instead of throwing.
            return (expr instanceof CalriraObject) ? ((CalriraObject) expr).isA(name) : false;
        }

        /**
         * Determines if the given Expression meets this Constraint, and if not,
         * throws a ConstraintException
         *
         * @param expr the Expression to check
         * @throws ConstraintException if the Expression does not meet the constraint
         */
        public void checkConstraint(Expression expr) throws ConstraintException {
            // The two checks give different messages for a non-object and for an object of the
            // wrong type.
            if (!(expr instanceof CalriraObject)) {
                throw new ConstraintException("ConstraintException: Expression is not an object, much less a " + name, expr);
            }

            if (!((CalriraObject) expr).isA(name)) {
                throw new ConstraintException("ConstraintException: Object is not a " + name, expr);
            }
        }

        /**
         * Return a description of this constraint
         */
        public String getDescription() {
            return "Object must be of type " + name;
        }

    }

}
