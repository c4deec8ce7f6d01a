package calrira.expr;

import calrira.units.Source;

import java.util.Vector;

/**
 * Represents a factory from which constraints can be created.
 */
public interface ConstraintFactory {
	public Constraint createConstraint( String name );
	
	/**
	 * Creates a Vector of constraints named in the specified vector.
	 */
	public Vector<Constraint> createConstraints( Vector<String> names ) throws UnknownConstraintException;
	
	/**
	 * Sources are added as objects but removed by name.
	 */
	public void addConstraintSource( Source<Constraint> constraintSource );

	/**
	 * Removes the constraint source registered under this name.
	 */
	public void removeConstraintSource( String name );

}
