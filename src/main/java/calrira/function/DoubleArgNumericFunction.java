package calrira.function;

import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.InvalidArgumentException;
import calrira.expr.UnitExpression;
import calrira.numeric.Numeric;
import calrira.units.Unit;
import calrira.units.UnitMath;

/**
 * This is a subclass that makes it easier to write functions that
 * operate purely on the numeric value of the two arguments (as opposed
 * to something where the units need to play any part in the equation).
 * The result may be units or a function.
 */

public abstract class DoubleArgNumericFunction extends AbstractFunctionDefinition {
	
	public DoubleArgNumericFunction(final boolean isDeterministic) {
		super(2, isDeterministic); // Two arguments required
	}

	public Expression doEvaluation(final Environment env, final Expression expr)
		throws EvaluationException 
	{
		final Expression arg1 = expr.getChild(0);
		final Expression arg2 = expr.getChild(1);

		// Only unit values are accepted; other expressions are rejected and the rejected argument
		// is named.
		if (!(arg1 instanceof UnitExpression))
			throw new InvalidArgumentException("DoubleArgNumericFunction:" 
				+ " Bad argument 1: " + env.format(arg1), arg1);

		if (!(arg2 instanceof UnitExpression))
			throw new InvalidArgumentException("DoubleArgNumericFunction:" 
				+ " Bad argument 2: " + env.format(arg2), arg2);
		
		final Unit a, b;
		a =	((UnitExpression) arg1).getUnit();
		b =	((UnitExpression) arg2).getUnit();

		// Both arguments must be dimensionless, so the scale alone is the whole value. An argument
		// like 3 meters is rejected.
		if (!UnitMath.isDimensionless(a))
			throw new InvalidArgumentException("First argument not " +
				"dimensionless:", arg1);
		
		if (!UnitMath.isDimensionless(b))
			throw new InvalidArgumentException("Second argument not " +
				"dimensionless:", arg2);
		
		// Only the numeric scales reach doFunction; the units themselves are dropped.
		return doFunction(env, a.getScale(), b.getScale());
	}

	protected abstract Expression doFunction(final Environment env,
		final Numeric arg1, final Numeric arg2)
		throws EvaluationException;
}
