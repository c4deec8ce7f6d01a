package calrira.expr;

import calrira.symbolic.MatchingContext;

/**
 * An Expression that evaluates a body in a new context frame and always
 * evaluates a finally block afterwards.
 */
public class TryExpression implements Expression {


    /**
     * The String constant denoting the type of this expression.
     */
    public static final String TYPE = "TryExpression";

    private Expression body;
    private Expression finallyBlock;


    /**
     * Constructs a new TryExpression.
     *
     * @param body What to evaluate to.
     * @param finallyBlock What to evaluate afterwards in all cases.
     */

    public TryExpression(Expression body, Expression finallyBlock) {
        this.body = body;
        this.finallyBlock = finallyBlock;
    }


    /**
     * Returns the number of children that this Expression has.
     *
     * @return The number of children that this Expression has.
     */

    public int getChildCount() {
        return 2; 
    }


    /**
     * Returns the <i>n</i>th child of this TryExpression.
     *
     * @param n The zero-based index of the child to return.
     *
     * @return The requested child
     *
     * @throws InvalidChildException If <code>n</n> is less than
     * zero, or greater than or equal to the number of children, 
     * or if this node does not have any children.
     */

    public Expression getChild(int n) 
    	throws InvalidChildException {

        // Only 0 (body) and 1 (finallyBlock) are valid; any other index throws.
        if (n == 0)
            return body;
        else if (n == 1)
            return finallyBlock;
        else
            throw new InvalidChildException("TryExpression: requested invalid child " +
                                            n, this);
    }



    /**
     * Evaluates the body, then the finally block.
     * @param env The environment in which to evaluate this expression.
     * @return The result of evaluating the body.
     */
    public Expression evaluate(Environment env) 
        throws EvaluationException {


        try {
            // The frame is pushed inside the try, so the finally pops it whether the body returns
            // or throws.
            env.addContextFrame(null, false);
            return body.evaluate(env);
        } finally {
            // The frame is removed before finallyBlock runs, so the finally block evaluates
            // outside the body's frame. If finallyBlock throws, that exception replaces the body's
            // result or exception.
            env.removeContextFrame();
            finallyBlock.evaluate(env);
        }
    }



    /**
     * Determines if this TryExpression is always constant.
     *
     * @return Always returns false.
     */

    public boolean isConstant() {
        return false;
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
        
        // Only identity counts; two TryExpressions with the same parts do not match.
        return (this == expr);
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


}
