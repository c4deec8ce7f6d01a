package calrira.expr;

import calrira.symbolic.MatchingContext;

/**
 * Expression to represent an "IF" or "UNLESS" expression.
 */

public class ConditionalExpression extends CachingExpression {
	public static final String TYPE = "Conditional";
	
	// True if this is an "if" statement, false if it's an "unless" statement.
	private boolean isIf;

	/**
	 * Most general constructor -- Allows to specify an else condition
	 */
	public ConditionalExpression( Expression condition, Expression thenBody, Expression elseBody, boolean isIf ) {
		// The child count records whether an else branch exists; doOperation tests for exactly 3
		// children.
		super( 3 );
		appendChild(condition);
		appendChild(thenBody);
		appendChild(elseBody);
		this.isIf = isIf;
	}

	/**
	 * Constructor without an else body.
	 */
	public ConditionalExpression( Expression condition, Expression thenBody, boolean isIf ) {
		super( 2 );
		appendChild(condition);
		appendChild(thenBody);
		this.isIf = isIf;
	}

	@Override
    protected Expression doOperation( Environment env ) throws EvaluationException {
		Expression condition = getChild(0).evaluate(env);

		// With no else branch and a condition that is not true, the result is VOID rather than an
		// error.
		if( Truth.isTrue( env, condition ) )
			return getChild(1).evaluate(env);
		else if( getChildCount() == 3 )
			return getChild(2).evaluate(env);
		else 
			return VoidExpression.VOID;
	}
	
	@Override
    public boolean structureEquals( Expression ex, MatchingContext context, Environment env,
			boolean regardOrderImportant ) {
		if( this == ex ) return true;

		if( ex instanceof ConditionalExpression ) {
			return childrenEqual( ex, context, env, regardOrderImportant );
		} else {
			return false;
		}
	}

	@Override
	public String getExpressionType() { return TYPE; }
	
	public boolean isIf() { return isIf; }
}
