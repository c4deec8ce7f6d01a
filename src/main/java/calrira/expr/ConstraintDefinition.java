package calrira.expr;

import java.util.Vector;

/**
 * A ConstraintDefinition holds a name, the names of its constraints, and an
 * optional initial value.
 */
public class ConstraintDefinition {
	private String name;
	/**
	 * Constraint names are kept as plain strings and are not resolved here.
	 */
	private Vector<String> constraintNames;
	/**
	 * May be null when no initial value was given.
	 */
	private Expression initVal;
	
	/**
	 * Create a Constraint definition with the specified name, constraints, and
	 * initial value.  <code>initialValue</code> may be <code>null</code> to add
	 * no initial value to this.
	 */
	public ConstraintDefinition( String name, Vector<String> constraintNames, Expression initialValue ) {
		super();
		this.name = name;
		this.constraintNames = constraintNames;
		this.initVal = initialValue;
	}
	
	public String getName() { return name; }
	public Vector<String> getConstraintNames() { return constraintNames; }
	public Expression getInitialValue() { return initVal; }
}
