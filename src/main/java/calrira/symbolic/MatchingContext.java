package calrira.symbolic;

import calrira.expr.Environment;
import calrira.expr.Expression;

/**
 * An interface to a parameter carried into structureEquals expressions which
 * matches symbolic pattern expressions to real expressions and keeps
 * track of matches made along the way.
 */
public interface MatchingContext {
	/** 
	 * Returns the expression bound to a variable, or null
	 * if the variable is not bound to anything.  
	 */
	public abstract Expression getVariable(String name);
	
	/**
	 * Creates an association between a name and the value.
	 */
	public abstract void setVariable(String name, Expression value);
	
	/**
	 * Increases the nesting level so that calls to setVariable will
	 * be remembered on a stack so that the old value can be rolled back
	 * using rollbackMatch().
	 */
	public abstract int beginMatch();
	
	/**
	 * Increases the backtracking nesting level so that we can roll back state
	 * information.
	 */
	public abstract int beginBacktrackContext();
	
	/**
	 * Returns to the given nesting level.  The argument can not be
	 * larger than the number returned by the last call to beginMatch.
	 * @param level The level to return to;
	 */
	public abstract void rollbackMatch(int level);

	/**
	 * Returns to the given nesting level.  The argument can not be
	 * larger than the number returned by the last call to beginBacktrackContext.
	 * @param level The level to return to;
	 */
	public abstract void rollbackBacktrackContext(int level);
	
	/**
	 * Removes any snapshots from the stack which can be
	 * retrieved by rollbackMatch().
	 */
	public abstract void saveMatches();
	
	/**
	 * Returns the nth variable name.
	 */
	public abstract String getVariableName(int n);
	
	/**
	 * Returns the number of bound variables.
	 */
	public abstract int getBoundVariableCount();
	
	/**
	 * Returns the next bound value of this match object and
	 * returns true, or returns false if no other unbound
	 * values exist.
	 * 
	 * Typically, we may bind several different expressions to
	 * a pattern using pattern alternation patterns.  This method
	 * allows us to step through each value which can be used to
	 * match the pattern.  For a match context which requires 
	 * backtracking, beginBacktrackContext() must have been called
	 * once to enable backtracking.
	 */
	public boolean nextState(Environment env);
	
	/**
	 * Callers such as FunctionPattern pass the level returned by beginMatch back to rollbackMatch
	 * in a finally block. On success they call saveMatches first, so the rollback leaves the new
	 * bindings in place.
	 */
	public boolean nextState(Backtrackable b, Environment env);
	
	/**
	 * Returns the parent backtracking state.
	 */
	public Backtrackable getParentState();

	/**
	 * Sets the current parent backtracking state
	 */
	public void setParentState(Backtrackable parentState);
	
	/**
	 * Returns a new backtracking state chained onto the parent.
	 */
	public Backtrackable getState(Expression pattern,
									Expression value,
									Environment env);

	/**
	 * Pushes a new backtracking state for the given pattern and value.
	 * @param pattern the pattern to push onto the backtracking stack
	 * @param value the value to push onto the backtracking stack
	 * @param state the new state
	 * @param parentState the state the new state was pushed under
	 */
	public abstract void pushState(Expression pattern,
			Expression value, Backtrackable state, Backtrackable parentState);

	/**
	 * Clear the current parent state and return to the 
	 * given (previous) state.
	 */
	public abstract void clearState(Backtrackable state, boolean forNextOnly, Environment env);
	
	
	public void dumpState(Environment env);
}
