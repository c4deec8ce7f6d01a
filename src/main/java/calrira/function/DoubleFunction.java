package calrira.function;

import calrira.expr.BasicUnitExpression;
import calrira.expr.DimensionlessUnitExpression;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.InvalidArgumentException;
import calrira.expr.InvalidChildException;
import calrira.expr.UnitExpression;
import calrira.numeric.CalriraFloat;
import calrira.numeric.NumericException;
import calrira.units.Unit;
import calrira.units.UnitMath;

/** This handles a function which is simple: it takes a single argument 
 *  which can be a unit, it extracts it, converts it internally to a double, does
 *  the operation, and returns the result.  The result will be a dimensionless
 *  unit unless an output unit was specified. <p>
 *
 *  This would handle functions like sin, cos, etc.  Other functions may
 *  be more complicated (e.g. Beta, bitwise AND, etc.) and may need
 *  to implement FunctionDefinition themselves. <p>
 * 
 *  Now, I know you might be saying to yourself "Don't most of these handle 
 *  null units correctly?".  Well, yes, most do.  However, for consistency, we're
 *  going to throw exceptions on operations that don't make sense for builtin
 *  functions, so...
 */

public abstract class DoubleFunction extends AbstractFunctionDefinition {
	/**
	 * Resolved units are kept per instance, so each name is looked up in the environment's unit
	 * manager only until it is found.
	 */
	private Unit inUnit;
	private Unit outUnit;
	private String inUnitName;
	private String outUnitName;
	private boolean initialized;


	/** The constructor.  The parameters inUnitName, outUnitName, if non-null
	 * are hard-coded names of the units expected as input and returned as the
	 * result of the operation.
	 *
	 * The isDeterministic parameter declares that this function has no side
	 * effects and always returns the same result for the same arguments, which
	 * allows the interpreter to do certain optimizations.
	 */	
	public DoubleFunction(String inUnitName, String outUnitName,
	boolean isDeterministic) {
		// One argument, always fetched as child 0.
		super(1, isDeterministic);

		this.inUnitName = inUnitName;
		this.outUnitName = outUnitName;

		initialized = false;
	}



	/** This handles pulling the values out of the UnitExpression child arguments,
	 *  and repackaging the result in a UnitExpression of the appropriate return
	 * unit.
	 */
	public Expression doEvaluation(Environment env, Expression expr)
	throws EvaluationException {
		if (!initialized)
			initializeUnits(env);


		Expression tempChild;
		try {
			tempChild = expr.getChild(0);
		} catch (InvalidChildException e) {
			throw new InvalidArgumentException("Bad child", expr);
		}

		// Handle the child(ren) being DimensionlessUnitExpressions, strings, etc.

		if (!(tempChild instanceof UnitExpression)) {
			// Anything that carries no unit, such as a string, is rejected here rather than passed
			// on as a number.
			throw new InvalidArgumentException("DoubleFunction: Bad argument: " +
					env.format(tempChild), tempChild);
		}

		UnitExpression unitTemp = (UnitExpression) tempChild;

		Unit unit = unitTemp.getUnit();

		try {
			// Dividing by the input unit turns an argument of, say, 3 inUnit into the
			// dimensionless 3 that doFunction receives.
			if (inUnit != null)
				unit = UnitMath.divide(unit, inUnit);

			// Without an input unit the argument must already be dimensionless. With one, it must
			// be in units of the same dimensions as that unit.
			if (!UnitMath.isDimensionless(unit))
				throw new InvalidArgumentException("Not of type " + inUnitName, tempChild);

			// The actual evaluation function is called here.
			double output = doFunction(unit.getScale().doubleValue());

			// The double result is wrapped exactly and then multiplied by the output unit, so the
			// returned value carries that unit's dimensions.
			if (outUnit != null)
				return BasicUnitExpression.construct(UnitMath.multiply(
				DimensionlessUnitExpression.construct(	new CalriraFloat(output)),
				                    								outUnit));
			else
				return DimensionlessUnitExpression.construct(output);
		} catch (NumericException e) {
			// Numeric failures from the unit arithmetic are reported against the argument, not the
			// whole call.
			throw new InvalidArgumentException("DoubleFunction: numeric error:\n " + e,
			                                   tempChild);
		}
	}

	/** This subclass function actually performs the operation on the given
	 * real number.
	 */
	protected abstract double doFunction(double input);



	private void initializeUnits(Environment env) throws EvaluationException {
		// Each name is looked up only while its unit is still unresolved. A name that cannot be
		// found fails every evaluation.
		if ((inUnitName != null) && (inUnit == null)) {
			inUnit = env.getUnitManager().getUnit(inUnitName);
			if (inUnit == null)
				throw new InvalidArgumentException("Can't find " + inUnitName, null);
		}

		if ((outUnitName != null) && (outUnit == null)) {
			outUnit = env.getUnitManager().getUnit(outUnitName);
			if (outUnit == null)
				throw new InvalidArgumentException("Can't find " + outUnitName, null);
		}
	}
}
