package calrira.expr;

import calrira.symbolic.MatchingContext;

/**
 * This represents a list of consecutive expressions (optionally
 * terminated with a semicolon in Calrira) to evaluate.
 * 
 */
public class StatementList extends NonTerminalExpression implements Statements {

    /**
     * Constructs an empty StatementList.
     */
    public StatementList() {
        super(0);
    }
    
    /**
     * Appends a new expression to the end of a statement list.
     * 
     * @param e The expression to append.
     */
    public void append(Expression e) {
        appendChild(e);
    }
    
    
    /**
     * Evaluates this statement list.
     * 
     * @param env
     *            The "current" environment for evaluation.
     * @return The result of the evaluation of the statement list.
     */
    public Expression evaluate(Environment env) throws EvaluationException {
        
            
        // An empty list evaluates to VOID.
        Expression result = VoidExpression.VOID;
        int childCount = getChildCount();
        // Children run in order against the same env; only the last child's value is kept and
        // returned.
        for (int i = 0; i < childCount; i++)
            result = getChild(i).evaluate(env);

        return result;
    }


    /**
     * Determines if this expression is "constant."  This usually implies a more
     * aggressive optimization and caching strategy, when implemented by
     * derived classes.
     *
     * @return True if the expression is constant, false otherwise.
     */

    public boolean isConstant() {
        return false;
    }



    /**
     * With no children this gives VOID and with one it gives that child unwrapped. With two or
     * more it builds an ArrayStatementList from this list.
     */
    public Expression optimize() {
        
        int childCount = getChildCount();
        
        if (childCount == 0)
            return VoidExpression.VOID;
        else if (childCount == 1) {
            try {
                return getChild(0);
            } catch (InvalidChildException ice) {
                System.out.println("Invalid child exception when creating ArrayStatementList");
                return null;
            }
        } else {
            return new ArrayStatementList(this);
        }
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

        // Only identity counts; two separate lists holding the same statements do not match.
        if (this == expr)
            return true;
        
        return false;
    }
    

    /**
     * Returns the user-readable type of this expression.  This may be used in
     * messages to the user.
     *
     * @return The String type of this expression.
     */

    public String getExpressionType() {
        return "Statements";
    }

}
