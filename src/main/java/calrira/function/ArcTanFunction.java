package calrira.function;

import calrira.errors.ConformanceException;
import calrira.expr.BasicUnitExpression;
import calrira.expr.Environment;
import calrira.expr.EvaluationConformanceException;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.numeric.NumericException;
import calrira.numeric.NumericMath;
import calrira.units.DimensionlessUnit;
import calrira.units.Unit;
import calrira.units.UnitMath;

/**
 * The two-argument arctangent arctan[y, x]: the angle of the point (x, y),
 * in the range -pi to pi, in radians.  y and x may have any dimensions, as
 * long as both have the same ones.
 */
public class ArcTanFunction extends DoubleArgFunction {

	public ArcTanFunction() {
		super(true);
	}

	protected Expression doFunction(Environment env, Expression y, Expression x)
		throws EvaluationException, NumericException
	{
		Unit yUnit = BuiltinFunctionSource.getUnitValue(y);
		Unit xUnit = BuiltinFunctionSource.getUnitValue(x);
		try {
			return BasicUnitExpression.construct(arctan(yUnit, xUnit,
				env.getUnitManager().getUnit("radian"), env));
		} catch (ConformanceException ce) {
			throw new EvaluationConformanceException("arctan[y, x]: arguments must have the same dimensions",
				ce, y, env);
		}
	}

	/**
	 * Returns the angle of the point (x, y) times the unit radian.  A null
	 * radian gives a dimensionless angle.
	 */
	public static Unit arctan(Unit y, Unit x, Unit radian, Environment env)
		throws ConformanceException, NumericException
	{
		// Both scales are in the same base units only if the dimensions agree.
		if (!UnitMath.areConformal(y, x))
			throw new ConformanceException("arctan[y, x]: arguments are not conformal",
				y.getDimensionList(), x.getDimensionList());

		Unit angle = DimensionlessUnit.construct(NumericMath.arctan(y.getScale(), x.getScale()));
		return (radian == null) ? angle : UnitMath.multiply(angle, radian);
	}
}
