package calrira.expr;

import calrira.symbolic.MatchingContext;

/**
 * An Expression object that stands for a Symbol
 *
 *
 */
public class SymbolExpression extends TerminalExpression
implements AssignableExpression, HashingExpression
{

    /**
     * The String constant denoting the type of this expression.
     */

    public static final String TYPE = "Symbol";


    private String name;

    /**
     * constantValue caches the value of a constant definition. constantChecked records that the
     * definition was already tested for constancy.
     */
    private Expression constantValue;
    private boolean constantChecked;



    /**
     * Constructs a SymbolExpression object.
     *
     * @param name The name of the Symbol
     */
    public SymbolExpression(String name) {
        this.name = name;
        constantValue = null;
        constantChecked = false;
    }



    /**
     * Returns the name of this Symbol
     *
     * @return The name of this Symbol
     */
    public String getName() {
        return name;
    }



    /**
     * Returns the value of this Symbol.
     * @param env The Environment that this symbol will be referenced in.
     * @return The value of this Symbol in the given environment.
     */
    public Expression evaluate(Environment env)
    throws EvaluationException {

        // A symbol with no definition evaluates to itself.
        Expression res = this;

        if (constantValue != null)
            res = constantValue;
        else {
                // The lookup repeats on every evaluation until a constant value has been cached.
                SymbolDefinition sd = env.getSymbolDefinition(name, false);

                if (sd != null) {
                    res = sd.getValue();

                    // Cache the value once if the definition is constant.
                    if (!constantChecked) {
                        if (sd.isConstant()) {
                            constantValue = res;
                        }

                        constantChecked = true;
                    }
                }
            }

        return res;
    }



    public boolean isConstant() {
        // False for a fresh symbol; true only after evaluate has cached a constant value.
        return constantValue != null;
    }



    /**
     * Assigns the object to be the given value in the given environment.
     *
     * @param ex Expression.
     * @param env The environment in which to perform the assignment
     *
     * @throws CannotAssignException if the assignment cannot be performed.
     */

    public void assign(Expression ex, Environment env) 
            throws CannotAssignException, CalriraSecurityException {

        // Assignment goes to env by name and leaves any cached constant value untouched.
        env.setSymbolDefinition(this.name, ex);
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

    public boolean structureEquals(Expression expr, MatchingContext context,
                                   Environment env, boolean allowPattern) 
    {

        // Matches by name alone; context, env and allowPattern are not used.
        if (expr instanceof SymbolExpression)
            return name.equals(((SymbolExpression) expr).getName());
        else
            return false;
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
     * Both hashCode and equals depend only on name, so equal symbols always hash alike.
     */
    @Override
    public int hashCode()
    {
        // Constant is just a random int to be inserted here...
        return (0x79dad197 ^ name.hashCode());
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;

        if (obj instanceof SymbolExpression)
            return name.equals( ((SymbolExpression) obj).name);
        
        return false;
    } 
    
    
    @Override
    public void iHaveOverriddenHashCodeAndEqualsDummyMethod() {}
    
}
