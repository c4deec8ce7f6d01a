package calrira.expr;

import calrira.symbolic.MatchingContext;

/**
 * noEval[x] holds its single child unevaluated: evaluating it returns the
 * child as it stands.
 */
public class NoEvalExpression extends NonTerminalExpression
{
    public final static String TYPE = "noEval";

    public NoEvalExpression(Expression expr)
    {
        super(1);
        appendChild(expr);
    }

    /** Returns the child without evaluating it. */
    public Expression evaluate(Environment env) throws EvaluationException
    {
        return getChild(0);
    }

    public boolean isConstant()
    {
        return true;
    }

    public boolean structureEquals(Expression other, MatchingContext mc, Environment env, boolean allow_pattern_matching)
    {
        if (this == other)
            return true;

        return (other instanceof NoEvalExpression) && childrenEqual(other, mc, env, allow_pattern_matching);
    }

    public String getExpressionType()
    {
        return TYPE;
    }
}
