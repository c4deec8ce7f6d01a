package calrira.expr;

import calrira.errors.ConformanceException;
import calrira.errors.NotAnIntegerException;
import calrira.errors.NotRealException;
import calrira.function.BuiltinFunctionSource;
import calrira.numeric.CalriraInt;
import calrira.numeric.CalriraInteger;
import calrira.numeric.CalriraRational;
import calrira.numeric.NotImplementedException;
import calrira.numeric.Numeric;
import calrira.numeric.NumericException;
import calrira.numeric.NumericMath;
import calrira.numeric.OverlapException;
import calrira.numeric.ReduceRoot;
import calrira.symbolic.MatchingContext;
import calrira.units.Unit;
import calrira.units.UnitMath;

/**
 * An expression of the form "x ^ y"
 */
public class PowerExpression extends CachingExpression implements OperatorExpression, HashingExpression
{
    public final static String TYPE = "Power";

    /** Returns a reciprocal (x^-1) of an expression. */
    public static Expression reciprocal(Expression num, Environment env) throws NumericException
    {
        // Passing -1 lets construct fold a numeric unit base straight into its reciprocal unit
        // instead of leaving a symbolic x^-1.
        return construct(num, DimensionlessUnitExpression.NEGATIVE_ONE, env);
    }


    /**
    * This is the preferred way to instantiate a PowerExpression,
    * since it simplifies some trivial cases.
    */
    public static Expression construct(Expression x, Expression y,
        Environment env) throws NumericException
    {
        // Simplify power by an integer.
        try
        {
            // Throws NotAnIntegerException when y is not an integer; that is caught below and the
            // later cases are tried.
            int p = BuiltinFunctionSource.getIntegerValue(y);
            if (p == 1)
                return x;
            else if (p == 0)
                return DimensionlessUnitExpression.ONE;
            else if (p == -1)         // power(x,-1) = 1/x
            {
                // getIntegerValue(x) also throws for a base that is not an integer, so only
                // nonzero integer bases get the direct reciprocal. Zero and non-integer bases
                // leave this block and go on to the later cases.
                if ((x instanceof UnitExpression) && (BuiltinFunctionSource.getIntegerValue(x) != 0))
                {
                    Unit old = ((UnitExpression) x).getUnit();
                    Unit recip = UnitMath.reciprocal(old);
                    return BasicUnitExpression.construct(recip);
                }
            }
        }
        catch (NotAnIntegerException e) { /* ignored */ }

        // Simplify power of a power.
        // Computes (a^b)^c as a^(b*c)
        // Need to be careful that we're not b or c are complex.
        // Also need to be careful of situations like ((2^4)^1/4)
        if ((x instanceof PowerExpression) && ExpressionUtils.isInteger(y))
        {
            // Only an integer outer exponent is folded. Example: (x^(1/2))^4 becomes x^(4/2), and
            // the recursive call can reduce that further.
            try
            {
                // Multiply the exponents together and hand the result back
                // for possible further simplification.
                return construct(x.getChild(0), MultiplyExpression.construct(x.getChild(1), y, env), env);
            }
            catch (InvalidChildException e)
            {
                // Any failure here is reported and the remaining simplifications are still tried.
                env.outputln("PowerExpression.construct:  Unexpected InvalidChildException:\n  " + e);
                // Fall through
            }
            catch (ConformanceException e)
            {
                env.outputln("PowerExpression.construct:  Got ConformanceException:\n  " + e);
                // Fall through
            }
        }

        // Now there is a case where if the result would be the same as the
        // origin, we want to instead just output a unit.
        // Example:  (1/m)^-1 -> unit("m")
        if ((y instanceof UnitExpression) && (x instanceof UnitExpression))
        {
            UnitExpression exponentExpr = (UnitExpression)y;
            Unit            exponentUnit = exponentExpr.getUnit();
            UnitExpression unitExpr = (UnitExpression)x;
            Unit            unit = unitExpr.getUnit();

            Numeric exponentScale   = exponentUnit.getScale();
            Numeric unitScale   = unit.getScale();

            // If the inversion fails, the root reduction below is skipped.
            try
            {
                // Moves the sign from the exponent onto a positive rational base so the root
                // reduction sees a positive exponent. Example: (1/2)^-3 becomes 2^3.
                if (unitScale.isRational() && NumericMath.isPositive(unitScale) &&
                    NumericMath.isNegative(exponentScale))
                {
                    // Invert the base and negate the exponent.

                    unit = UnitMath.reciprocal(unit);
                    exponentUnit = UnitMath.negate(exponentUnit);

                    // The scales must be re-read after the inversion because every check below
                    // uses them.
                    unitScale = unit.getScale();
                    exponentScale = exponentUnit.getScale();

                    // x and y are reassigned as well, so if no simplification succeeds, the
                    // PowerExpression built at the end holds the inverted form.
                    x = unitExpr = BasicUnitExpression.construct(unit);
                    y = exponentExpr = BasicUnitExpression.construct(exponentUnit);
                }

                // Only do this if the arguments are dimensionless and the
                // exponent is rational.
                if (UnitMath.isDimensionless(unit) && UnitMath.isDimensionless(exponentUnit) &&
                    exponentScale.isRational())
                {
                    if ((unitScale.isCalriraInteger()))
                    {
                        // Try simplifications.
                        // power(2 m,2) -> 2 power(m,2) -> 2 m
                        // Returns null if the integer cannot be taken to
                        // the fractional power.
                        CalriraRational p = (CalriraRational) exponentScale;

                        Expression num = ReduceRoot.reduce((CalriraInteger) unitScale, p, env);

                        // A null result means the integer has no exact root at this power, so the
                        // general power check below is tried instead.
                        if (num != null)
                            return num;
                    }
                    else if (unitScale.isRational())
                    {
                        // Try simplifications.
                        // power(2 m,2) -> 2 power(m,2) -> 2 m
                        // Returns null if the integer cannot be taken to
                        // the fractional power.
                        CalriraRational p = (CalriraRational) exponentScale;
                        Expression num = null;
                        Expression denom = null;

                        CalriraRational rat = (CalriraRational) unitScale;

                        // We can try to simplify both numerator and denominator
                        // of the fraction.
                        num = ReduceRoot.reduce(rat.getNumerator(), p, env);
                        // Both parts must reduce exactly, or the fraction is left to the general
                        // case. Example: (4/9)^(1/2) gives 2/3, but (2/9)^(1/2) falls through.
                        if (num != null)
                        {
                            denom = ReduceRoot.reduce(rat.getDenominator(), p, env);
                            if (denom != null)
                            {
                                return MultiplyExpression.divide(num, denom, env);
                            }
                        }
                        // Else fall through.
                    }
                }
            }
            catch (NotRealException e) { /* ignored */ }
            catch (NotImplementedException e) { /* ignored */ }
            catch (OverlapException e) { /* ignored */ }
            catch (InvalidChildException e) { /* ignored */ }
            catch (ConformanceException e) { /* ignored */ }



            // The logic here is starting to get nasty.  The things we want to
            // avoid after calling power(...) are:
            //   0. exponent symbolic or real numeric
            //   1. unit base symbolic or real numeric
            //   2. dimensionless complex exponent
            //   3. dimensionless complex unit base

            if (   (exponentScale.isCalriraInteger())               // 0
                || (exponentScale.isFloat())                    // 0
                ||  (unitScale == CalriraInt.ONE)          // 1
                ||  (unitScale == CalriraInt.NEGATIVE_ONE)
                ||  (unitScale.isFloat())                       // 1
               )
            {
                try
                {
                    // Only exponents and bases whose result is exact or already inexact are
                    // computed here. A failure falls through to an unevaluated PowerExpression
                    // rather than propagating.
                    return BasicUnitExpression.construct(UnitMath.power(unit, exponentUnit));
                }
                catch (ConformanceException e) {}
                catch (NumericException e) {}

                // Fall through on exception and fall out.
            }
        }

        // Fallback: keep x^y unevaluated, using the possibly inverted x and y.
        return new PowerExpression(x, y);
    }


    /**
     * Create a new exponent expression.  This will NOT perform any of the
     * "clever" optimizations that the construct() method will do, such
     * as simplifying reciprocals.
     */
    private PowerExpression(Expression x, Expression y)
    {
        // The base is child 0 and the exponent is child 1; doOperation and hashCode depend on that
        // order.
        this(2);
        appendChild(x);
        appendChild(y);
    }


    /** Create a new PowerExpression with the specified capacity as a non-terminal
        expression.  Clients should use PowerExpression.construct() to create
        a new PowerExpression. */
    public PowerExpression(int capacity)
    {
        super(capacity);
    }


    /**
     * This does the actual work for evaluating a PowerExpression
     *
     * @return an Expression that is the result
     */
    protected Expression doOperation(Environment env) throws EvaluationException
    {
        Expression a, b;

        // A node built through the public capacity constructor may hold any number of children, so
        // the count is checked before use.
        if (getChildCount() != 2)
            throw new InvalidArgumentException("PowerExpression requires 2 arguments", this);

        try
        {
            a = getChild(0).evaluate(env);
            b = getChild(1).evaluate(env);

            // In symbolic mode undefined symbols are expected, so the warning is only given
            // outside it.
            if (!env.getSymbolicMode())
            {
                if (a instanceof SymbolExpression)
                    env.outputln("Warning: undefined symbol \"" +
                        ((SymbolExpression) a).getName() + "\".");

                if (b instanceof SymbolExpression)
                    env.outputln("Warning: undefined symbol \"" +
                        ((SymbolExpression) b).getName() + "\".");
            }
        }
        catch (InvalidChildException e)
        {
            throw new InvalidArgumentException("PowerExpression: trouble getting child", this);
        }

        // When both sides are numeric units the power is computed directly. Errors here are raised
        // rather than falling back to an unevaluated node.
        if ((a instanceof UnitExpression) && (b instanceof UnitExpression))
        {
            try
            {
                return BasicUnitExpression.construct(UnitMath.power(((UnitExpression) a).getUnit(), ((UnitExpression) b).getUnit()));
            }
            catch (ConformanceException e)
            {
                throw new EvaluationConformanceException("Error in pow: " + env.format(this), e, this, env);
            }
            catch (NumericException e)
            {
                throw new EvaluationNumericException("Error in power: " + e, this);
            }
        }

        else
        {
            // Automatically do the "vectorizing" step" for:
            // (a*b)^2 = a^2 * b^2
            if ( (a instanceof MultiplyExpression) && ExpressionUtils.isInteger(b) )
            {
                try
                {
                    // Raises each factor separately. Example: (3 x)^2 becomes 9 * x^2. A
                    // NumericException from any factor abandons this and falls to construct below.
                    int len = a.getChildCount();
                    BasicListExpression le = new BasicListExpression(len);
                    for (int i=0; i<len; i++)
                    {
                        le.appendChild(construct(a.getChild(i), b, env));
                    }

                    try
                    {
                        return MultiplyExpression.construct(le, env);
                    }
                    catch (ConformanceException e)
                    {
                        throw new EvaluationConformanceException("PowerExpression:  Conformance error:", e, this, env);
                    }
                }
                catch (NumericException e) { /* ignored */ }
            }


            // No clause matched, so just make the elements into a PowerExpression
            // and return it.
            try
            {
                // If simplifying throws, an unsimplified node of the evaluated children is
                // returned instead of an error.
                return construct(a, b, env);
            }
            catch (NumericException e)
            {
                return new PowerExpression(a, b);
            }
        }
    }

////////////////////////////////////////////////////////////////////////
//
// Methods to be an OperatorExpression
//

    /** Returns a string representation of the operator */
    public String getSymbol()
    {
        return "^";
    }


    /** Returns the relative precedence (binding strength) of the operator,
    in the range 0 through 1000 */
    public int getPrecedence()
    {
        // 1000 is the top of the range, so ^ binds at least as tightly as any other operator.
        return PREC_POWER;
    }

    /** Returns the associativity of this type of expression. */
    public int getAssociativity()
    {
        return ASSOC_RIGHT;
    }



//////////////////////////////////////////////////////////////////////
//
// Methods to reimplement to be an Expression, AbstractSexpression.
//

    /**
     * Two PowerExpressions are equal if they have structurally equal
     * children.
     */
    public boolean structureEquals(Expression o, MatchingContext context, Environment env, boolean bidirectional)
    {
        if (this == o)
            return true;

        // Check type
        if (!(o instanceof PowerExpression))
            return false;

        return childrenEqual(o, context, env, bidirectional);
    }



    public String getExpressionType()
    {
        return PowerExpression.TYPE;
    }


//////////////////////////////////////////////////////////////////////////
// The following two methods make this HashingExpression<->Expression-safe.

    /** Combines the hash codes of the children, each rotated by its index. */
    public int hashCode()
    {
        // Each child's hash is rotated by its index before mixing, so x^y and y^x hash
        // differently.
        int ret = 0x7bbad197;
        
        int s = getChildCount();
        for (int i=0; i<s; i++)
        {
            try
            {
                Expression child = getChild(i);
                if (child instanceof HashingExpression)
                {
                    ret ^= ArrayUtils.rotateLeft(((HashingExpression)child).hashCode(), i);
                }
                else
                    System.err.println("PowerExpression:  child " + child + " is not hashable.");
            }
            catch (InvalidChildException e)
            {
                System.err.println("PowerExpression:  weird invalid child exception.");
            }
        }
        return ret;
    }

    /** Required to make this HashingExpression<->Expression-safe. */
    public boolean equals(Object o)
    {
        boolean ret = true;
        
        if (this == o)
            return true;
        if (!(o instanceof PowerExpression))
            return false;
        PowerExpression ex = (PowerExpression)o;
        
        int s = getChildCount();
        if (s != ex.getChildCount())
            return false;
        for (int i=0; i<s; i++)
        {
            try
            {
                Expression child = getChild(i);
                Expression rhsChild = ex.getChild(i);
                // Children are compared in order with their own equals, so base and exponent are
                // never swapped.
                if (!child.equals(rhsChild))
                    return false;
            }
            catch (InvalidChildException e)
            {
                System.err.println("PowerExpression.equals:  weird concurrent modification.\n   " + e);
                return false;
            }
        }
        
        return ret;
    }

    public void iHaveOverriddenHashCodeAndEqualsDummyMethod() { }

}
