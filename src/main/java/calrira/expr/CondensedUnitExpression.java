/*
 * A constant unit holding one scale factor and one dimension list. It evaluates to itself and acts
 * as its own Unit, so unit arithmetic reads the scale and dimensions directly from it.
 */
package calrira.expr;

import calrira.numeric.Numeric;
import calrira.symbolic.MatchingContext;
import calrira.units.DimensionList;
import calrira.units.Unit;
import calrira.units.UnitMath;

/**
 * A constant unit consisting of a single scale factor and a dimension list.
 */
public final class CondensedUnitExpression extends TerminalExpression implements UnitExpression, Unit {
	private Numeric scale;
	private DimensionList dimensions;

	public CondensedUnitExpression(Numeric scale, DimensionList dimensions) {
		this.scale = scale;
		this.dimensions = dimensions;
	}
	
	public final boolean isConstant() { return true; }
	public final Expression evaluate(Environment environment) { return this; }
	public final Numeric getScale() { return scale; }
	public final DimensionList getDimensionList() { return dimensions; }
	public final Unit getUnit() { return this; }

	/**
	 * Hashes on the scale alone, which stays consistent with equals because units that compare
	 * equal must have equal scales.
	 */
	public int hashCode() {
		return scale.hashCode();
	}

	/**
	 * Accepts any UnitExpression, comparing its unit's scale and requiring conformal dimensions,
	 * so two different expression classes holding the same unit can compare equal.
	 */
	public boolean equals(Object o) {
		if (o instanceof UnitExpression) {
			Unit u = ((UnitExpression) o).getUnit();
			return u.getScale().equals(scale) &&
				UnitMath.areConformal(this,u);

		}
		return false;
	}

	public boolean structureEquals(Expression o, MatchingContext context, Environment env, boolean regardOrderImportant) {
		return equals(o);
	}
	
	public void iHaveOverriddenHashCodeAndEqualsDummyMethod() {}

	@Override
	public String getExpressionType() { return "Unit"; }
	
}
