package calrira.expr;

/**
 * Represents an expression which can be constructed on demand.
 */
public interface ConstructableExpression {
	
	/**
	 * Constructs an expression with the specified name from the given
	 * arguments, using <code>environment</code> for any evaluation needed.
	 */
	public Expression construct( String name, ListExpression partialUnitArgs, 
		Environment environment ) throws EvaluationException, InvalidChildException;
}
