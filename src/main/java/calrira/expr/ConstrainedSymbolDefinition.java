package calrira.expr;

import java.util.Vector;

/**
 * A Constrained SymbolDefinition represents a symbol that has some constraints
 * upon the values that can be assigned to it.  <code>setValue()</code> checks
 * the constraints whenever the symbol is assigned to.
 */
public class ConstrainedSymbolDefinition implements SymbolDefinition {
	private Expression value;
	private Vector<Constraint> constraints;

	public ConstrainedSymbolDefinition( Vector<Constraint> constraints, Expression s ) throws ConstraintException {
		this.constraints = constraints;
		// The initial value goes through setValue, so it is checked against the constraints and
		// the constructor can throw.
		setValue( s );
	}

	/**
	 * Binds the symbol represented by this SymbolDefinition to the specified
	 * value if the constraints are met.
	 */
    @Override
    public void setValue( Expression s ) throws ConstraintException {
    	// Null constraints accept any value. Constraints are checked in order, and the first
    	// failure throws.
    	if( constraints != null ) {
    		int size = constraints.size();
    		for( int i = 0; i < size; i++ ) {
    			Constraint c = constraints.elementAt(i);
    			c.checkConstraint( s );
    		}
    	}

    	// Assigned only after every constraint passes, so a rejected value leaves the previous
    	// value in place.
    	value = s;
	}
	
	/**
	 * Returns the value to which the symbol represented by this binding is bound.
	 */
	@Override
    public Expression getValue() {
		return value;
	}

	/**
	 * Returns true if the value of this symbolic binding is constant and cannot
	 * be set.
	 */
	@Override
    public boolean isConstant() {
		return false;
	}
}
