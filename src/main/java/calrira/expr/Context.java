package calrira.expr;

import java.util.Vector;

/**
 * A Context represents a read/write "target" in which references to symbols
 * are checked for assignment.  This would be, for example, the current
 * lexical context of the program.
 */
public interface Context {
	/**
	 * Looks up the specified symbol and returns the definition of the
	 * symbol if found.
	 * @param name            The name of the symbol to be found.
	 * @param create          Create a symbol if it doesn't exist
	 * @param env             The environment of the calling code
	 * @return the SymbolDefinition corresponding to the specified symbol.
	 *         If no such definition exists, returns null if create is false, or
	 *         returns a created definition if create is true.
	 */
	public SymbolDefinition getSymbolDefinition( final String name, boolean create, 
		Environment env ) throws CannotAssignException, CalriraSecurityException;
	
	/**
	 * Declares a new variable with the given constraints and initial value. It throws
	 * VariableExistsException when the name is already declared, and CannotAssignException or
	 * CalriraSecurityException when the declaration is not permitted. The constraints come from a
	 * ConstraintFactory, and the value is checked against them.
	 */
	public SymbolDefinition declareVariable( String name, 
		Vector<Constraint> constraints, Expression value,
		Environment env ) throws VariableExistsException, CannotAssignException,
			CalriraSecurityException;

	/**
	 * Similar to getSymbolDefinition except that if a newly created
	 * SymbolDefinition needs to be created, it's built out of the passed-in
	 * expression.
	 */
	public SymbolDefinition setSymbol( String name, Expression value, 
			Environment env ) throws CannotAssignException, CalriraSecurityException;
	
	/**
	 * Pushes a ContextFrame onto this context's stack of frames, optionally
	 * making a deep copy of the pushed frame.
	 */
	public void addContextFrame( ContextFrame frame, boolean makeDeepCopy );
	
	/**
	 * Removes the frame that has been previously pushed on the context stack.
	 */
	public ContextFrame removeContextFrame();
}
