package calrira.expr;

import calrira.errors.NotAnIntegerException;
import calrira.function.BuiltinFunctionSource;
import calrira.symbolic.MatchingContext;

/**
 * The "next" statement, which goes on with the next iteration of a loop.
 * It may name the label of the loop (child 0, a string) and, after the label,
 * the level of a multi-level loop to advance (child 1, an integer expression).
 */
public class NextExpression extends NonTerminalExpression
{
    public final static String TYPE = "next";

    /** Made once for the unlabeled form, since it carries no changing data. */
    private NextException ne;

    public NextExpression()
    {
        super(0);
        ne = new NextException(this);
    }

    public NextExpression(String label)
    {
        super(1);
        appendChild(new BasicStringExpression(label));
        ne = new NextException(label, -1, this);
    }

    public NextExpression(String label, Expression level)
    {
        super(2);
        appendChild(new BasicStringExpression(label));
        appendChild(level);
        ne = null;
    }

    /**
     * Never returns normally; every evaluation throws a NextException.
     */
    public Expression evaluate(Environment env) throws EvaluationException
    {
        if (ne != null)
            throw ne;

        // The level is evaluated each time, since it may depend on variables.
        Expression lev = getChild(1).evaluate(env);
        try
        {
            throw new NextException(((StringExpression) getChild(0)).getString(),
                                    BuiltinFunctionSource.getIntegerValue(lev), this);
        }
        catch (NotAnIntegerException nai)
        {
            throw new InvalidArgumentException("next: level must be an integer, got " + env.format(lev), this);
        }
    }

    public boolean isConstant()
    {
        // We must always run the next
        return false;
    }

    public boolean structureEquals(Expression other, MatchingContext mc, Environment env, boolean allow_pattern_matching)
    {
        return (this == other);
    }

    public String getExpressionType()
    {
        return TYPE;
    }
}
