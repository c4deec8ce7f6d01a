package calrira.expr;

import calrira.object.ThisContextFrame;

import java.util.Vector;

/**
 * One frame of symbol bindings on a Context's stack. Its two flags say whether existing bindings
 * may be written and whether new ones may be created.
 */
public interface ContextFrame {
	
	/** Are variables in this frame writable? */
	public boolean canModifyVariables();

	/** Can your frame create new variables? */
	public boolean canCreateNewVariables();
	
	/** 
	 * Creates a deep copy of this frame.  In other words, a complete copy of
	 * every current symbol binding is generated.  If <code>copies</code> is
	 * non-zero, then that indicates that this instance of a frame has already
	 * been copied that many times, and the returned copy should be adjusted to
	 * reflect that fact.
	 */
	public ThisContextFrame deepCopy( int copies );
	
	public SymbolDefinition getSymbolDefinition( final String name,
			boolean create, Environment env )
			throws CannotAssignException, CalriraSecurityException;
	
	/**
	 * Only checks this frame.  Does not look for symbol in all frames of contexts.
	 */
	public SymbolDefinition declareVariable( String name, 
		Vector<Constraint> constraints, Expression value,
		Environment env ) throws VariableExistsException, CannotAssignException,
			CalriraSecurityException;

	/**
	 * Binds the name to the value in this frame, creating the definition if needed, and returns
	 * it.
	 */
	public SymbolDefinition setSymbolDefinition( String name, Expression v,
			Environment env ) throws CannotAssignException,
			CalriraSecurityException;

}
