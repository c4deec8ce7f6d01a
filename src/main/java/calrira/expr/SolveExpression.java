package calrira.expr;

import calrira.symbolic.MatchingContext;

/**
 * An expression denoting a statement of constraints on variable expressions. 
 * The expression evaluates to itself.
 */

public class SolveExpression implements Expression, OperatorExpression {
    
    /**
     * The String constant denoting this type of expression.
     */
    public static final String TYPE = "Solve";

    /**
     * Operands are stored as passed, with no null check; evaluate never reads them, so only
     * getChild and structureEquals use them.
     */
    private Expression left;
    private Expression right;



    /**
     * Constructs a new SolveExpression.
     */

    public SolveExpression(Expression left, Expression right) {
        this.left = left;
        this.right = right;
    }

    /**
     * Evaluates this expression.  An expression evaluates to itself.
     * @param env The environment in which to evaluate this expression.
     * @return The evaluated expression.
     */

    public Expression evaluate(Environment env) throws EvaluationException {
        // Returns this same node, so neither operand is ever evaluated here and the constraint
        // stays in its written form.
        return this;
    }


    public int getChildCount() {
        return 2;
    }


    /**
     * Returns the <i>n</i>th child of this SolveExpression.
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
        
        // Only indices 0 (left) and 1 (right) are valid; any other index, negatives included,
        // throws.
        Expression result;
        
        if ( n == 0 )
            result = left;
        else if ( n == 1 )
            result = right;
        else
            throw new InvalidChildException("SolveExpression: bad child " + n,
                                            this);
        
        return result;
    }



    /**
     * Determines if this expression is constant.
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
     * @param expr The expression to compare to.
     * @param context For pattern matching.
     * @param env The evaluation/unifying environment 
     * @param allowPattern If true, and expr is a pattern, match.
     *
     * @return true if the structures are identical, false otherwise.
     */

    public boolean structureEquals(Expression expr, MatchingContext context,
                                   Environment env, boolean allowPattern) {

        if (this == expr)
            return true;
        
        if (expr instanceof SolveExpression) {
            SolveExpression se = (SolveExpression) expr;
            
            // num is the mark returned by beginMatch; it stays 0 and is never used when patterns
            // are not allowed.
            int num = 0;
            if (allowPattern)
                num = context.beginMatch();

            try {
                // The right sides are compared only if the left sides match.
                if (left.structureEquals(se.left, context, env, allowPattern) &&
                    right.structureEquals(se.right, context, env, allowPattern)) {
                    // Keeps the bindings, so the rollback below only closes this frame.
                    if (allowPattern)
                        context.saveMatches();
                    return true;
                } else
                    return false;

            } finally {
                // Rollback runs in finally, so bindings made while matching either side are
                // discarded when the comparison fails or throws.
                if (allowPattern)
                    context.rollbackMatch(num);
                
            }
            
        } else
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
     * Returns the string represenation of the operator which
     * corresponds to this class.  Note that this may not be a
     * parseable string.
     *
     * @return The String representation of this class's operator.
     */
    public String getSymbol() {
        return " === ";
    }


    /**
     * Get the precedence of this operator, used for parsing or
     * evaluation order.
     * @return The precedence of this expression.
     */
    public int getPrecedence() {
        return PREC_SOLVE;
    }

    /**
     * Gets the type of associativity of the operator.
     * @return The associativity of this operator.
     */

    public int getAssociativity() {
        return ASSOC_LEFT;
    }

}
