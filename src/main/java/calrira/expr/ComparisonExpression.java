/*
 * Evaluates a binary comparison by evaluating both children and passing the results to
 * doComparison, which picks a strategy from the runtime kinds of the two values. Units and dates
 * go through a numeric three-way comparison that also handles overlapping intervals. Strings use
 * lexicographic order and Java objects use ThreeWayComparison. Booleans, sets, dictionaries,
 * undefined values and hashing expressions support only equality and inequality. The held
 * ComparisonType decides whether a three-way result counts as true, and also supplies the printed
 * symbol. Any pairing with no matching branch ends in a TypeException.
 */
package calrira.expr;

import calrira.errors.ConformanceException;
import calrira.errors.NotComparableException;
import calrira.errors.NotRealException;
import calrira.java.JavaObject;
import calrira.numeric.Numeric;
import calrira.numeric.NumericException;
import calrira.numeric.NumericMath;
import calrira.numeric.OverlapException;
import calrira.symbolic.MatchingContext;
import calrira.units.Unit;
import calrira.units.UnitMath;

/**
 * An expression to compare two subexpressions
 */
public class ComparisonExpression extends CachingExpression implements OperatorExpression {
	/**
	 * Decides the truth rule applied to three-way results, and gives the operator text used in
	 * printing and in error messages.
	 */
	private ComparisonType cType;
	
	public ComparisonExpression( ComparisonType comparisonType ) {
		super(2);
		cType = comparisonType;
	}

	@Override
    protected Expression doOperation(Environment env) throws EvaluationException {
		// The left side is evaluated first, and the right side is always evaluated as well, so
		// there is no short-circuiting on the left's value.
		Expression left  = getChild(0).evaluate(env);
		Expression right = getChild(1).evaluate(env);
		
		boolean b = doComparison( left, right, cType, env );
		return CalriraBoolean.create( b );
	}

	/**
	 * Static, so callers can compare values they have already evaluated. The first branch whose
	 * instanceof tests match both operands decides the result, so a mixed pair such as a unit
	 * against a string reaches only the equals fallback at the end.
	 */
	public static boolean doComparison(Expression left, Expression right, ComparisonType cType, Environment env) throws EvaluationException {
		Unit lhs, rhs;
		
		if ((left instanceof UnitExpression) && (right instanceof UnitExpression)) {
			lhs = ((UnitExpression)left).getUnit();
			rhs = ((UnitExpression)right).getUnit();

			// The three-way result from UnitMath.compare is handed to comparesCorrectly, which
			// decides truth for this operator.
			try {
				return cType.comparesCorrectly(UnitMath.compare(lhs, rhs));
			}
			catch (OverlapException e) {
				// Overlapping intervals have no single order. Operators that define an overlap
				// value return it, and the rest reject the comparison.
				if (cType.isOverlapDefined()) {
					return cType.getOverlapValue();
				} else {
					throw new InvalidArgumentException("Comparison expression: Using operator " + cType.getRepresentation() + " to compare intervals " + env.format(left) + " and " + env.format(right) + ".\n  This operator is only defined if there is no overlap between intervals.\n  Please modify your program to use interval-aware comparison operators.", left );
				}
			}
			catch (ConformanceException e) {
				// Units that are not conformal cannot be compared, and are reported with the
				// original cause attached.
				throw new EvaluationConformanceException("ComparisonExpression.units not conformal: " 
					+ left.toString() + ", " + right.toString(), e, left, env);
			} 
			catch (NotRealException e) {
				// In case one of them is not real, we assume they're not equal.  What
				// about complex numbers, though?
				if (cType == ComparisonType.EQUALS)
					return false;
				else if (cType == ComparisonType.NOT_EQUALS)
					return true;
				else
					throw new InvalidArgumentException( "ComparisonExpression:  Cannot compare arguments:\n " +
						e.toString(), left );
			}
			catch (NumericException e) {
				// Any other numeric failure during unit comparison is turned into an
				// InvalidArgumentException.
				throw new InvalidArgumentException( "ComparisonExpression:  Cannot compare arguments:\n " +
					e.toString(), left );
			} 
		} else if ((left instanceof BooleanExpression) && (right instanceof BooleanExpression)) {
			// Booleans have no order, so only equality and inequality are answered here. Any other
			// operator leaves this branch and reaches the TypeException below.
			if( cType == ComparisonType.EQUALS )
				return (((BooleanExpression) left).getBoolean() == ((BooleanExpression) right).getBoolean())?true:false;
			else if( cType == ComparisonType.NOT_EQUALS )
				return (((BooleanExpression) left).getBoolean() != ((BooleanExpression) right).getBoolean())?true:false;
		} else if ((left instanceof DateExpression) && (right instanceof DateExpression)) {
			// Dates are compared by their Julian numbers, which reuses numeric comparison together
			// with its overlap handling.
			Numeric l = ((DateExpression)left).getCalriraDate().getJulian();
			Numeric r = ((DateExpression)right).getCalriraDate().getJulian();
			int c;
			try {
				c = NumericMath.compare( l, r );
			} catch (OverlapException e) {
				if (cType.isOverlapDefined()) {
					return cType.getOverlapValue();
				} else {
					throw new InvalidArgumentException("Comparison expression: Using operator " + cType.getRepresentation() + " to compare intervals.  This operator is only defined if there is no overlap between intervals.  Please modify your program to use interval-aware comparison operators.", left );
				}
			} catch( NumericException ne ) {
				throw new InvalidArgumentException("ComparisonExpression:  Cannot compare arguments:\n " + ne.toString(), left );
			}

			return cType.comparesCorrectly(c)?true:false;
		} else if ((left instanceof StringExpression) && (right instanceof StringExpression)) {
			
			String l = ((StringExpression)left).getString();
			String r = ((StringExpression)right).getString();

			// String.compareTo can return any magnitude, so the result is clamped before
			// comparesCorrectly sees it. For example, "a".compareTo("c") gives -2, which becomes
			// -1.
			int c = l.compareTo(r);
			if (c < 0)
				c = -1;
			else if (c > 0)
				c = 1;
			
			return cType.comparesCorrectly(c)?true:false;
		} else if ((left instanceof SetExpression) && (right instanceof SetExpression)) {
			// As with booleans, ordering operators on sets, dictionaries, undefined values and
			// hashing expressions fall through to the TypeException.
			if( cType == ComparisonType.EQUALS ) {
				return SetUtils.areEqual( (SetExpression) left, (SetExpression) right );
			} else if( cType == ComparisonType.NOT_EQUALS ) {
				return !SetUtils.areEqual( (SetExpression) left, (SetExpression) right );
			}
		} else if ((left instanceof DictionaryExpression) && (right instanceof DictionaryExpression)) {
			if( cType == ComparisonType.EQUALS ) {
				return DictUtils.equals( (DictionaryExpression) left, (DictionaryExpression) right, env );
			} else if( cType == ComparisonType.NOT_EQUALS ) {
				return !DictUtils.equals( (DictionaryExpression) left, (DictionaryExpression) right, env );
			}
		} else if ((left instanceof UndefExpression) && (right instanceof UndefExpression)) {
			// Two undefined values are treated as equal to each other.
			if( cType == ComparisonType.EQUALS )
				return true;
			else if( cType == ComparisonType.NOT_EQUALS )
				return false;
		} else if ((left instanceof JavaObject) && (right instanceof JavaObject)) {
			try {
				// Java objects that cannot be compared become an InvalidArgumentException instead
				// of a NotComparableException.
				int c = ThreeWayComparison.compareJava( (JavaObject) left, (JavaObject) right );
				return cType.comparesCorrectly(c)?true:false;
			} catch( NotComparableException ne ) {
				throw new InvalidArgumentException("ComparisonExpression:  Cannot compare Java objects:\n " + ne.toString(), left );
			}
		} else if ((left instanceof HashingExpression) && (right instanceof HashingExpression)) {
			if( cType == ComparisonType.EQUALS ) {
				return ((HashingExpression)left).equals( (HashingExpression) right );
			} else if( cType == ComparisonType.NOT_EQUALS ) {
				return !((HashingExpression)left).equals( (HashingExpression) right );
			}
		} else if( cType == ComparisonType.EQUALS ) {
			return left.equals(right);
		} else if( cType == ComparisonType.NOT_EQUALS ) {
			return !(left.equals(right));
		}
		
		// Reached only when an ordering operator is applied to operands that have no defined
		// order.
		String expType = cType.getRepresentation();
		throw new TypeException("Unsupported type in comparison ( " + expType + " ): \nLeft is: " +
			" " + env.format(left) + " (" + left.getClass().getName() + ")" + 
			"\nRight is: " + env.format(right) + " (" + right.getClass().getName() + ")", left );
	}
	
	@Override
    public boolean structureEquals( Expression ex, MatchingContext context, Environment env,
			boolean regardOrderImportant ) {
		if( this == ex ) return true;

		// Two comparisons match structurally only if they use the same operator and their children
		// match, so a < b and a > b differ.
		if( ex instanceof ComparisonExpression ) {
			return cType == ((ComparisonExpression) ex).cType &&
				childrenEqual( ex, context, env, regardOrderImportant );
		} else {
			return false;
		}
	}
	
	@Override
	public String getExpressionType() {
		return cType.getRepresentation();
	}
	
	@Override
	public String getSymbol() {
		// We're putting spaces around the symbol default, but you can override that
		// if you want.
		return " " + cType.getRepresentation() + " ";
	}

	/**
	 * Returns the precedence of this expression.  A higher-precedence
	 * operator binds more tightly than a lower-precedence one.
	 * @see calrira.expr.OperatorExpression
	 */
	@Override
	public int getPrecedence() {
		return PREC_COMPARISON;
	}

	@Override
	public int getAssociativity() {
		// Left associativity groups a chain such as a < b < c as (a < b) < c.
		return ASSOC_LEFT;
	}

}
