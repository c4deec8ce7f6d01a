package calrira.expr;

import calrira.symbolic.MatchingContext;

/**
 * Wraps exactly one child and evaluates it again on every evaluation.
 */
public class Block implements Expression
{
    public static final String TYPE = "Block";

    private Expression child;

    public Block(Expression child)
    {
        this.child = child;
    }


    /** A block has one child */
    public int getChildCount()
    {
        return 1;
    }



    /** Return the specified child of the Block */
    public Expression getChild(int num) throws InvalidChildException
    {
        // Only index 0 is valid.
        if (num != 0)
            throw new InvalidChildException("Block: requested invalid child " +
                                            num, this);

        return child;
    }


    public Expression evaluate(Environment env)
        throws EvaluationException
    {
        return child.evaluate(env);
    }

    public boolean isConstant()
    {
        // Even if the child IS constant, we don't want (or need) to do this
        // multiple times.  We need need to reevaluate because Blocks also
        // imply multiple reevaluations...
        return false;
    }


    public boolean structureEquals(Expression other, MatchingContext mc, Environment env, boolean allow_pattern_matching)
    {
        // Matches only the identical instance.
        return (this == other);
    }


    public String getExpressionType()
    {
        return TYPE;
    }


}
