/*
 * Turns constraint names into Constraint objects. Each name is first looked up in a manager fed by
 * sources added and removed by name, and any name no source supplies becomes an isA check against
 * that name. createConstraints maps a list of names through createConstraint in order.
 */
package calrira.expr;

import calrira.object.CalriraObject;
import calrira.units.BasicManager;
import calrira.units.Manager;
import calrira.units.Source;

import java.util.Vector;

public class BasicConstraintFactory implements ConstraintFactory {

  private Manager<Constraint> mgr = new BasicManager<Constraint>();


  public Constraint createConstraint(String name) {
    // Registered sources win. With the fallback, this method does not return null: for example, an
    // unregistered name "Matrix" becomes a check that the object answers isA("Matrix").
    Constraint c = mgr.get(name);
    if (c == null)
      c = new IsAConstraint(name);
    return c;
  }


  public void addConstraintSource(Source<Constraint> source) {
    mgr.addSource(source);
  }

  public void removeConstraintSource(String name) {
    mgr.removeSource(name);
  }

  public Vector<Constraint> createConstraints(Vector<String> names) throws UnknownConstraintException {
    Vector<Constraint> constraints = null;
    // A null or empty list yields null rather than an empty Vector, so callers must handle null.
    // Names ["A","B"] yield two constraints in that same order.
    if (names != null && names.size()>0) {
      int size = names.size();
      constraints = new Vector<Constraint>(size);
      for (int i=0; i<size; i++) {
	String name = names.elementAt(i);
	Constraint c = createConstraint(name);
	if (c == null) {
	  throw new UnknownConstraintException(name, null);
	} else {
	  constraints.addElement(c);
	}
      }
    }
    return constraints;
  }


  /**
   * Fallback constraint that is met only by a CalriraObject whose isA accepts the stored name.
   */
  private static class IsAConstraint implements Constraint {
    private String name;
    private IsAConstraint(String name) {
      this.name = name;
    }

    /** Check that an expression
     * satisfies the constraint.  Throws a ConstraintException if not.
     */
    public void checkConstraint(Expression expr) throws ConstraintException {
      if (! meetsConstraint(expr)) {
	throw new ConstraintException("Constraint not met--" +
				      "item does not return true to " +
				      "isA(" + name + ")", expr);
      }
    }

    /** Test if the expression meets the constraint. */
    public boolean meetsConstraint(Expression expr) {
      // Anything that is not a CalriraObject always fails, whatever the name.
      return expr instanceof CalriraObject && ((CalriraObject) expr).isA(name);
    }
    
    public String getDescription() {
      return "Object must be an object of type " + name;
    }

  }

}
