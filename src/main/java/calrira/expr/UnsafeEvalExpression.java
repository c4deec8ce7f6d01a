package calrira.expr;

import calrira.symbolic.MatchingContext;

/**
 * An Expression object that stands for an expression constructed by evaluating a string.
 */

public class UnsafeEvalExpression extends NonTerminalExpression {

	
    /**
	 * The String constant denoting the type of this expression.
	 */
    public static final String TYPE = "unsafeEval";


    /**
     * Constructs a new evalExpression object containing reference to the
     * string expression.  If a list is passed, its first element is used.
     */

    public UnsafeEvalExpression(Expression expr) {
        super(1);
        
        // For a list, only element 0 becomes the child, and any further elements are dropped.
        if (expr instanceof ListExpression) {
            try {
                appendChild(expr.getChild(0));
            } catch (InvalidChildException e) {
                throw new IllegalArgumentException("Cannot construct UnsafeEvalExpression with empty list", e);
            }                
        } else {
            appendChild(expr);
        }
    }


    /**
     * Instead of evaluating to ourselves, evaluate the contained string
     * (or each element of a contained list).
     */
    @Override
    public Expression evaluate(Environment env)
    throws EvaluationException {

        // This can throw a CalriraSecurityException
        env.getSecurityHelper().checkUnsafeEval();
        
        // The security check above runs before the child is evaluated, so a denied eval evaluates
        // nothing.
        Expression result = this;
        
        try {
        
            // The child is evaluated first; if that yields a string, evaluatePart then parses and
            // evaluates its text.
            Expression child = getChild(0).evaluate(env);
            
            // Statements are tested before lists and evaluated as a single part.
            if (child instanceof Statements) {
                result = evaluatePart(child, env);
            } else if (child instanceof ListExpression) {
                ListExpression list = (ListExpression) child;
                
                int n = list.getChildCount();
                
                BasicListExpression ble = new BasicListExpression(n);
                
                
                // Each element is evaluated separately, and one that fails becomes UNDEF in its
                // place. The result always has n entries: a three-element list whose second entry
                // fails gives three entries with undef second.
                for (int i = 0; i < n; i++) {
                    try {
                        Expression ex = evaluatePart(list.getChild(i), env);                    
                        ble.appendChild(ex);
                    } catch (EvaluationException ee) {
                        // If this gets errors, just insert an undef for that element.
                        ble.appendChild(UndefExpression.UNDEF);
                    }
                }
                
                result = ble;
                
            } else {
                result = evaluatePart(child, env);
                
            }
        } catch (InvalidChildException e) {
            // We should never get here -- UnsafeEvalExpressions contain one child
            env.outputln(e.toString());
        }

        return result;
    }

    private static Expression evaluatePart(Expression child, Environment env) 
    throws EvaluationException {
        try {
            if (child instanceof StringExpression) {
                String s = ((StringExpression) child).getString();
                
                // A null string yields VOID without reaching eval.
                if (s == null)
                    return VoidExpression.VOID;
                
                // The text is parsed by env.eval, and the parsed expression is then evaluated in
                // the same env.
                Expression expr = env.eval(s);
                return expr.evaluate(env);
                
            } else {
                return child.evaluate(env); 
            }
        } catch (EvaluationException ee) {
            // Every failure, including throwables that are not EvaluationExceptions, becomes
            // UNDEF, so errors in evaluated text never propagate from here.
            return UndefExpression.UNDEF;
        } catch (Throwable t) {
            // Any other failure also yields undef.
            return UndefExpression.UNDEF;
        }
    }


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
        if (this == expr)
            return true;
        
        // Matches only another UnsafeEvalExpression whose child matches.
        if (expr instanceof UnsafeEvalExpression)
            return childrenEqual(expr, context, env, allowPattern);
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

}
