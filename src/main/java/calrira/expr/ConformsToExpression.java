package calrira.expr;

import calrira.symbolic.MatchingContext;
import calrira.units.DimensionList;
import calrira.units.DimensionListMath;
import calrira.units.UnitMath;

/**
 * An expression that tests whether a unit conforms to a named dimension list
 * or to another unit.
 */
public class ConformsToExpression extends CachingExpression implements OperatorExpression {
	public static final String TYPE="conforms";
	
	public ConformsToExpression( Expression unitExpr, Expression checkExpr ) {
		super(2);
		this.appendChild( unitExpr );
		this.appendChild( checkExpr );
	}

	@Override
    protected Expression doOperation(Environment env) throws EvaluationException {
		Expression left      = getChild(0).evaluate(env);
		// The right side is deliberately left unevaluated here, so a bare symbol can name a
		// dimension list instead of being looked up as a variable.
		Expression right     = getChild(1);
		DimensionList dimList = null;
		
		if( (left instanceof UnitExpression) ) {
			// Check to see if right is a symbol
			String symbolName = null;

			// If we have an unbound symbol, see if we have a dimension list with that name.
			// If the string is unset, then try to canonicalize the right side.
			if( right instanceof SymbolExpression )
				symbolName = ((SymbolExpression)right).getName();
			else if( right instanceof StringExpression )
				symbolName = ((StringExpression)right).getString();

			// Both a symbol and a string can name a dimension list. If one is found, the unit's
			// dimension list must match it exactly.
			if( symbolName != null )
				dimList = env.getDimensionListManager().getDimensionList( symbolName );
			
			// If so, compare against that dimension list.  Otherwise, evaluate the right side.
			if( dimList != null ) {
				return CalriraBoolean.create( DimensionListMath.equals( ((UnitExpression)left).getUnit().getDimensionList(), dimList ) );
			} else {
				// The right side is evaluated only when no dimension list has that name, and it
				// must then yield a unit to be compared by conformance.
				right = right.evaluate(env);

				if( right instanceof UnitExpression )
					return CalriraBoolean.create( UnitMath.areConformal( ((UnitExpression)left).getUnit(), ((UnitExpression)right).getUnit() ) );
			}
		} 
		// A left side that is not a unit, or a right side that is not a unit, gives false rather
		// than an error.
		return CalriraBoolean.FALSE;
	}

	@Override
    public boolean structureEquals( Expression ex, MatchingContext context, Environment env,
			boolean regardOrderImportant ) {
		if( this == ex ) return true;

		if( ex instanceof ConformsToExpression ) {
			return childrenEqual( ex, context, env, regardOrderImportant );
		} else {
			return false;
		}
	}
	
	@Override
	public String getExpressionType() {
		return TYPE;
	}
	
	@Override
	public String getSymbol() {
		// We're putting spaces around the symbol default, but you can override that
		// if you want.
		return " " + TYPE + " ";
	}

	/**
	 * Returns the precedence of this expression.  A higher-precedence
	 * operator binds more tightly than a lower-precedence one.
	 * @see calrira.expr.OperatorExpression
	 */
	@Override
	public int getPrecedence() {
		// Higher than the 300 used by comparisons, so conforms binds more tightly.
		return PREC_CONFORMS;
	}

	/**
	 * Returns 0 if this this operator associates to the left, and 1 if it
	 * associates to the right.
	 */
	@Override
	public int getAssociativity() {
		return ASSOC_NONE;
	}

}
