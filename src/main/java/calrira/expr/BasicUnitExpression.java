package calrira.expr;

import calrira.numeric.Numeric;
import calrira.numeric.NumericMath;
import calrira.symbolic.MatchingContext;
import calrira.units.BasicUnit;
import calrira.units.DimensionList;
import calrira.units.DimensionListMath;
import calrira.units.Unit;
import calrira.units.UnitMath;

/** Represents a single unit: "oz", "cc", "m" and so on. */
public final class BasicUnitExpression extends TerminalExpression
	implements UnitExpression
{
    /** The unit represented by this class */
    private Unit unit;

	/** Value should only be constructed with values and constant units */
	private BasicUnitExpression(Unit unit)
	{
		// Private so that all creation passes through construct, which sends dimensionless units
		// elsewhere.
		super();
		
		this.unit = unit;
	}
	
	/** Constructs a unit expression, using a dimensionless expression for
	    dimensionless units. */
	public static UnitExpression construct(Unit unit)
	{
	    // A dimensionless unit keeps only its scale and becomes a DimensionlessUnitExpression.
	    if (UnitMath.isDimensionless(unit))
	        return DimensionlessUnitExpression.construct(unit.getScale());
	    else
	    	return new BasicUnitExpression(unit);
	}
	
	
	public static UnitExpression construct(Numeric number, DimensionList dims)
	{
	    // Also checks dims first, so a BasicUnitExpression never holds a dimensionless unit.
	    if (DimensionListMath.isDimensionless(dims))
	        return DimensionlessUnitExpression.construct(number);
	    else    
			return new BasicUnitExpression(BasicUnit.construct(number, dims));
	}
	

	/*------------ Methods from calrira.expr.Expression interface -----------*/
	
	/** Evaluate a BasicUnitExpression -- A constant */
	public final Expression evaluate(Environment env)
	{
		return this;
	}


	/** Terminal -- always constant */
	public final boolean isConstant()
	{
		return true;
	}


	/*--------- Methods for calrira.expr.UnitExpression interface ----------*/

	/** Returns the unit represented by this expression */	
	public final Unit getUnit()
	{
		return unit;
	}


    public int hashCode()
    {
        // Uses only the scale. Units with the same scale and different dimensions share a hash
        // code, and equals tells them apart.
        return unit.getScale().hashCode();
    }
    
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
            
        if (! (o instanceof UnitExpression))
            return false;
            
        Unit that = ((UnitExpression)o).getUnit();
            
        // Units that are not conformal are never equal, whatever their scales are.
        if (!UnitMath.areConformal(this.unit, that))
            return false;
            
        try {
            // Scales are compared by numeric value. If that comparison throws, the scales' own
            // equals decides.
            return (NumericMath.compare(that.getScale(), this.unit.getScale()) == 0);
        }
        catch (Exception e)
        {
            return (that.getScale().equals(this.unit.getScale()));
        }
    }


    /** HashingExpression requires all implementers to declare that they override hashCode
        and equals. */
    public void iHaveOverriddenHashCodeAndEqualsDummyMethod() { /* dummy method */ }


    public boolean structureEquals(Expression other, MatchingContext mc, Environment env, boolean allow_pattern_matching)
    {
        // Expressions this and other are both terminals, so we don't need to worry
        // about concrete values
        return this.equals(other);
    }


    public String getExpressionType()
    {
        return "Unit";
    }

}
