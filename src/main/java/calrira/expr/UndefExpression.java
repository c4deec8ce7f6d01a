package calrira.expr;

import calrira.symbolic.MatchingContext;

/**
 * Represents the keyword undef/UNDEF, which is a special term within Calrira that indicates that an
 * expression is undefined at a particular point.
 */
public class UndefExpression extends TerminalExpression  implements HashingExpression
{
    /**
     * The String constant denoting the type of this expression.
     */
    public static final String TYPE = "undef";

    
    /**
     * Construct the singular calrira.expr.UndefExpression object.
     */
    private UndefExpression() {
    }


    /**
     * The constructor is private, so this is the only instance. That is why Truth and equals can
     * test for undef with ==.
     */
    public static final UndefExpression UNDEF = new UndefExpression();

    public Expression evaluate(Environment env)
    throws EvaluationException {

        return this;
    }



    public boolean isConstant() {
        // Always constant, since evaluate returns the same singleton.
        return true;
    }

    
	/**
	 * Determines if the structure of this expression is equal to the given
	 * expression.
	 * 
	 * @param expr
	 *            The expression to compare to.
	 * @param context
	 *            Context for pattern-matching (the pattern is in "this").
	 * @param env
	 *            The evaluation/unifying environment
	 * @param allowPattern
	 *            If true, and expr is a pattern, match.
	 * 
	 * @return true if the structures are identical, false otherwise.
	 */

    public boolean structureEquals(Expression expr, MatchingContext context, Environment env, boolean allowPattern) {

        // Identity is enough because only one instance exists.
        return (expr == this);
    }

    
    /**
     * Returns the user-readable type of this expression.  This may be used in
     * messages to the user.
     *
     * @return The String type of this expression.
     */

    public String getExpressionType() {
        return TYPE;
    }


    /**
     * Fixed value; equals is identity on a single instance, so the hashCode and equals contract
     * holds.
     */
    public int hashCode()
    {
        // Return a fixed constant that's probably unique.
        return 51478935;
    }

    public boolean equals(Object obj)
    {
        // Identity only, consistent with the singleton and the fixed hash.
        return (this == obj);
    }
    
    
    @Override
    public void iHaveOverriddenHashCodeAndEqualsDummyMethod() {}
}
