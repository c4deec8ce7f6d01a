package calrira.expr;

import calrira.object.NoSuchObjectException;
import calrira.symbolic.MatchingContext;

/**
 * The expression "new name" or "new name[args]", which constructs an object
 * of the named type through the environment's ObjectManager.  Child 0 is the
 * name (a symbol, never evaluated); the optional child 1 is the list of
 * arguments, which are evaluated before construction.
 *
 * @see MetaNewExpression for the form whose type is computed at run time.
 */
public class NewExpression extends NonTerminalExpression
{
    public static final String TYPE = "new";

    public NewExpression(String name)
    {
        super(1);
        appendChild(new SymbolExpression(name));
    }

    public NewExpression(String name, BasicListExpression args)
    {
        super(2);
        appendChild(new SymbolExpression(name));
        appendChild(args);
    }

    /** Construction may have side effects, so this is never constant. */
    public boolean isConstant()
    {
        return false;
    }

    public Expression evaluate(Environment env) throws EvaluationException
    {
        String name = ((SymbolExpression) getChild(0)).getName();
        Expression args = null;
        if (getChildCount() >= 2)
            args = getChild(1).evaluate(env);

        Expression ret = env.getObjectManager().construct(name, args, env);

        if (ret == null)
        {
            StringBuffer buf = new StringBuffer("Could not construct: " + name);
            if (args != null)
                buf.append(env.format(args));
            throw new NoSuchObjectException(new String(buf), this);
        }

        return ret;
    }

    public boolean structureEquals(Expression other, MatchingContext mc, Environment env, boolean allow_pattern_matching)
    {
        if (this == other)
            return true;

        return (other instanceof NewExpression) && childrenEqual(other, mc, env, allow_pattern_matching);
    }

    public String getExpressionType()
    {
        return TYPE;
    }
}
