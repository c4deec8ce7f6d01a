/*
 * A break node whose evaluation always throws the single BreakException built at construction, so
 * every evaluation rethrows the same instance; the message form also keeps its text as its only
 * child.
 */
package calrira.expr;

import calrira.symbolic.MatchingContext;

public class BreakExpression extends NonTerminalExpression
{
    public final static String TYPE = "break";

    private BreakException be;
    
    public BreakExpression()
    {
        super(0);
        be = new BreakException(this);
    }


    public BreakExpression(String message)
    {
        super(1);
        appendChild(new BasicStringExpression(message));
        be = new BreakException(message, this);
    }
    
    
    public Expression evaluate(Environment env)
    throws BreakException
    {
        throw be;
    }
    
    public boolean isConstant()
    {
        // We must always run the break
        return false;
    }
    
    
    /**
     * Identity only, so two breaks with equal messages do not match.
     */
    public boolean structureEquals(Expression other, MatchingContext mc, Environment env, boolean allow_pattern_matching)
    {
        return (this == other);
    }
    
    
    public String getExpressionType()
    {
        return TYPE;        
    }

}
