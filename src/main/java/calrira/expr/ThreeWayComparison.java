package calrira.expr;

import calrira.errors.ConformanceException;
import calrira.errors.NotComparableException;
import calrira.function.FunctionDescriptor;
import calrira.java.JavaObject;
import calrira.numeric.Numeric;
import calrira.numeric.NumericException;
import calrira.numeric.NumericMath;
import calrira.numeric.OverlapException;
import calrira.symbolic.MatchingContext;
import calrira.units.Unit;
import calrira.units.UnitMath;

/**
 * This class represents an Expression that is the the relational three-way comparison of
 * two expressions.
 */
public class ThreeWayComparison extends CachingExpression implements OperatorExpression {

    /**
     * The String constant denoting the type of this expression.
     */
    public static final String TYPE = "ThreeWayComparison";



    /**
     * Constructs a ThreeWayComparison object.
     *
     * @param left The left-hand side of the comparison.
     * @param right The right-hand side of the comparison.
     */

    public ThreeWayComparison(Expression left, Expression right) {
        // Child 0 is the left operand and child 1 the right; doOperation relies on this order.
        super(2);
        appendChild(left);
        appendChild(right);
    }


    /**
     * Evaluates this comparison.
     *
     * @param env The environment in which to evaluate this expression.
     * @return -1, 0, or 1 as a dimensionless unit.
     */
    
    protected Expression doOperation(Environment env)
        throws EvaluationException {

        // Both operands are evaluated, left first, before any comparison; an evaluation error in
        // either propagates unchanged.
        Expression leftOp = getChild(0).evaluate(env);
        Expression rightOp = getChild(1).evaluate(env);

        try {
            int res = compare(leftOp, rightOp, env);

            // Results map to dimensionless -1, 0 and 1. Any other value from compare is reported
            // as a failed comparison, not passed on.
            switch (res) {
            case -1:
                return DimensionlessUnitExpression.NEGATIVE_ONE;

            case 0:
                return DimensionlessUnitExpression.ZERO;

            case 1:
                return DimensionlessUnitExpression.ONE;
            
            default:
                throw new TypeException("Could not compare " +
                                            env.format(leftOp) + 
                                            " and " +
                                            env.format(rightOp), this);
            }
            
        } catch (NumericException nrce) {
            // Numeric failures are rethrown as a TypeException carrying both formatted operands
            // and the original message.
            throw new TypeException("Could not compare " +
                                        env.format(leftOp) + 
                                        " and " +
                                        env.format(rightOp) + 
                                        ":\n " + nrce.getMessage(), this);
        } catch (OverlapException oe) {
            // Overlap failures get their own message.
            throw new TypeException("Could not compare overlapping intervals: " +
                                        env.format(leftOp) + 
                                        " and " +
                                        env.format(rightOp) + 
                                        ":\n " + oe.getMessage(), this);
        }
    }


    /**
     * Determines if the structure of this expression is equal to the given
     * expression.  This is a helper function which actually does all the
     * work and can be overridden.
     *
     * @param expr The expression to compare to.  Implementors should make sure
     * that the given object is of the same type.
     * 
     * @param context For pattern matching.
     * @param env The environment to use for unifying or evaluating.
     * @param allowPattern True if this matching is allowed to answer true
     * when the incoming expression is a pattern.
     *
     * @return true if the structures are identical, false otherwise.
     */

    public boolean structureEquals(Expression expr, MatchingContext context,
                                   Environment env, boolean allowPattern) {
        
        if (this == expr)
            return true;

        // Matches only another ThreeWayComparison whose two children match pairwise.
        if (expr instanceof ThreeWayComparison)
            return childrenEqual(expr, context, env, allowPattern);
        else
            return false;
    }


    /**
     * Compares two evaluated expressions.  Units, dates, strings, function
     * descriptors and comparable Java objects can be compared.
     *
     * @param a The left-hand side of the expression.
     * @param b The right-hand side of the expression.
     * @param env The environment in which to perform the comparison.
     * @return: -1 for a < b, 0 for a == b, and 1 for a > b.
     */

    public static int compare(Expression a, Expression b, Environment env)
    throws NotComparableException, OverlapException 
    {
        
        // Both operands must be the same kind, and mixed kinds fall to the final branch. The
        // branches are tried in this order, so an operand that is a unit and also another kind is
        // compared as a unit.
        if (a instanceof UnitExpression && b instanceof UnitExpression) {
            Unit au = ((UnitExpression) a).getUnit();
            Unit bu = ((UnitExpression) b).getUnit();

            return compareUnits(au, bu);

        } else if (a instanceof DateExpression && b instanceof DateExpression) {
            // Dates are ordered by their Julian values.
            Numeric aj = ((DateExpression) a).getCalriraDate().getJulian();
            Numeric bj = ((DateExpression) b).getCalriraDate().getJulian();
            
            try {
                return NumericMath.compare(aj, bj);
            } catch (NumericException nrce) {
                // A numeric failure becomes NotComparableException, so callers see the same
                // exception type as for other kinds.
                throw new NotComparableException("ThreeWayComparison: cannot compare values.");
            }

        } else if (a instanceof StringExpression && b instanceof StringExpression) {

            String aStr = ((StringExpression) a).getString();
            String bStr = ((StringExpression) b).getString();

            return compareStrings(aStr, bStr);
        } else if (a instanceof FunctionDescriptor && b instanceof FunctionDescriptor) {

            return compareFunctionDescriptors((FunctionDescriptor)a, (FunctionDescriptor)b);
        } else if (a instanceof JavaObject && b instanceof JavaObject) {

            return compareJava((JavaObject)a, (JavaObject)b);
        } else {
            // General expressions are not comparable.

            throw new NotComparableException("ThreeWayComparison: arguments " +
                                                 env.format(a) +
                                                 " (" + a.getExpressionType() +
                                                 ") and " +
                                                 env.format(b) +
                                                 " (" + b.getExpressionType() +
                                                 ") are not comparable.");
        }
    }



    public static int compareUnits(Unit au, Unit bu) 
        throws NotComparableException, OverlapException
    {
        try {
            // Units that are not conformal, for example a length against a time, cannot be ordered
            // and end up as NotComparableException.
            return UnitMath.compare(au, bu);
        } catch (ConformanceException ce) {
            throw new NotComparableException("Units are not conformal in comparison:\n " + ce);
        } catch (NumericException nre) {
            throw new NotComparableException("Units could not be compared:\n " + nre);
        } 
    }

    public static int compareStrings(String aStr, String bStr)
    {
        // String.compareTo may return any int, so it is clamped. Example: "a".compareTo("c") is
        // -2, returned as -1.
        int res = aStr.compareTo(bStr);

        if (res < 0)
            return -1;
        else if (res > 0)
            return 1;
        else
            return 0;   
    }


    /**
     * Compares without subtracting, so no overflow. compareInts(Integer.MIN_VALUE, 1) gives -1,
     * while MIN_VALUE - 1 would wrap to a positive number.
     */
    public static int compareInts(int aInt, int bInt)
    {
        if (aInt < bInt)
            return -1;
        else if (aInt == bInt)
            return 0;
        else
            return 1;   
    }



    // Compares by name first, then by argument count.
    public static int compareFunctionDescriptors(FunctionDescriptor a, FunctionDescriptor b)
    {
        // Name decides first. Only for equal names does the argument count decide, so f with one
        // argument sorts before f with two.
        int s = compareStrings(a.getName(), b.getName());

        if (s != 0)
            return s;

        return compareInts(a.getFunctionDefinition().getArgumentCount(),
                               b.getFunctionDefinition().getArgumentCount());
    }



    public static int compareJava(JavaObject a, JavaObject b)
        throws NotComparableException
    {
        Object aObj = a.getObject();
        Object bObj = b.getObject();

        // Both must be Comparable. With raw types, compareTo between unrelated classes can throw;
        // those throws are caught below.
        if (aObj instanceof Comparable && bObj instanceof Comparable) {
            Comparable aComp = (Comparable) aObj;
            Comparable bComp = (Comparable) bObj;

            try {
                // compareTo may return any int, so it is clamped to -1, 0 or 1.
                int r = aComp.compareTo(bComp);

                if (r < 0)
                    return -1;
                else if (r == 0)
                    return 0;
                else
                    return 1;
            } catch (ClassCastException | NullPointerException cce) {
                // fall through to exception below 
             }
        } 

        // Reached when either object is not Comparable or when compareTo threw.
        throw new NotComparableException("Java objects are not comparable in comparison: (" +
                                             aObj.toString() + ", " + bObj.toString() + ")");
    }



    public String getExpressionType() {
        return TYPE;
    }
    
    
    
    /**
     * Returns the string represenation of the operator which
     * corresponds to this class.  Note that this may not be a
     * parseable string.
     *
     * @return The String representation of this class's operator.
     */
    public String getSymbol() {
        return " <=> ";
    }
    
    
    
    /**
     * Get the precedence of this operator, used for parsing or
     * evaluation order.
     * @return The precedence of this expression.
     */
    public int getPrecedence() {
        return PREC_COMPARISON;
    }
    
    /**
     * Gets the type of associativity of the operator.
     * @return The associativity of this operator.
     */
    
    public int getAssociativity() {
        return ASSOC_LEFT;
    }
}
