package calrira.expr;

import calrira.symbolic.MatchingContext;

/**
 * The special Expression that signals a return from a function.
 */
public class ReturnExpression implements Expression
{
    public final static String TYPE = "return";

    /** This is only used by the parser to determine whether there was an
        associated expression. */
    public final static ReturnExpression NO_RETURN = new ReturnExpression();


    /** The expression to evaluate and return, or null if there is none. */
    private Expression retExpression;

    /** The default ReturnException to throw if the ReturnExpression has
        no associated expression. */
    private ReturnException ret;

    /** This constructor should only be called once to create the special 
        ReturnExpression.NO_RETURN. **/

    private ReturnExpression()
    {
        retExpression = null;
        // Created once and rethrown on every evaluation, so every bare return shares this instance
        // carrying VOID.
        ret = new ReturnException(this, VoidExpression.VOID);
    }

    /**
     * This is the constructor called by the parser to return with the
     * specified expression as the return value.
     */
    public ReturnExpression(Expression ret)
    {
        retExpression = ret;
        // Leaving ret null is safe, because evaluate only uses ret when retExpression is null.
        this.ret = null;
    }

////////////////////////////////////////////////////////////////////////
//
// Methods to be an Expression, Sexpression
//

    /**
     * Two ReturnExpressions are equal if and only if they are the same
     * object.
     */
    public boolean structureEquals(Expression o, MatchingContext context,
                                   Environment env, boolean bidirectional)
    {
        return this == o;
    }


    /**
     * Evaluates the ReturnExpression.  If we created the special
     * ReturnExpression.NO_RETURN, we simply throw the default ReturnException
     * that we created at that time.
     *
     * If we were created with a specific expression set, then we simply
     * evaluate and return that expression in our thrown ReturnException.
     *
     * @throws ReturnException    the exception that indicates this value is to be
     * returned.  If there is no associated expression, it contains
     * VoidExpression.VOID.
     */
    public Expression evaluate(Environment env) throws EvaluationException
    {
        if (retExpression == null)
        {
            throw ret;
        }
        else
        {
            // The value is evaluated before anything is thrown. An exception from that evaluation
            // propagates in place of the return.
            throw new ReturnException(this, retExpression.evaluate(env));
        }
    }


    public String getExpressionType()
    {
        return ReturnExpression.TYPE;
    }

    /** Returns the number of children this expression has.  A ReturnExpression
        always has one child, which is the expression to be evaluated and
        returned.  If there is no associated expression, this child is
        VoidExpression.VOID. */
    public int getChildCount()
    {
        // A bare return also counts as one child, matching getChild(0).
        return 1;
    }

    /**
     * Returns the specified child of the expression.  Only index 0 is valid;
     * it is the returned expression, or VoidExpression.VOID if there is none.
     *
     * @param i    the index of the expression to return, indexed from 0
     * @return the specified child
     * @throws InvalidChildException in the case that the index is out of range
     *                               for the number of children this expression has
     */
    public Expression getChild(int i) throws InvalidChildException
    {
        if (i != 0)
        {
            throw new InvalidChildException("ReturnExpression.getChild:  Requested invalid child " + i + ".", this);
        }

        // A bare return reports VOID, the same value its exception carries.
        return ((retExpression == null) ? VoidExpression.VOID : retExpression);
    }


    /**
     * Returns TRUE if the expression is constant, meaning it always returns
     * the same value under the same environment.  A ReturnExpression is never
     * constant.
     */
    public boolean isConstant()
    {
        return false;
    }
}
