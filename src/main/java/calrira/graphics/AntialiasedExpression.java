/*
 * A drawing instruction with no extent that turns antialiasing on or off in the GraphicsView it is
 * drawn into, for whatever is drawn after it. It exposes its flag as a single boolean child,
 * evaluates to itself, and matches another instance only when the flags are equal.
 */
package calrira.graphics;

import calrira.expr.Environment;
import calrira.expr.Expression;
import calrira.expr.CalriraBoolean;
import calrira.expr.GraphicsExpression;
import calrira.expr.InvalidChildException;
import calrira.symbolic.MatchingContext;

/**
 * Turns antialiasing on or off for subsequent drawing.
 */
public class AntialiasedExpression implements Drawable, GraphicsExpression
{
    public static final String TYPE = "AntialiasedExpression";

    private boolean antialiased;

    public AntialiasedExpression(boolean antialiased)
    {
        this.antialiased = antialiased;
    }

    public BoundingBox getBoundingBox()
    {
        // Null because it draws nothing and takes no space.
        return null;
    }

    public Drawable getDrawable()
    {
        return this;
    }

    public int getChildCount()
    {
        // One child, index 0, which holds the flag.
        return 1;
    }

    public void draw(GraphicsView view)
    {
        view.setAntialiased(antialiased);
    }

    public Expression getChild(int i) throws InvalidChildException
    {
        switch(i)
        {
        // The flag is wrapped as a boolean expression, and any other index throws.
        case 0:  return CalriraBoolean.create(antialiased);
        default:
            throw new InvalidChildException("Invalid child for antialiased", this);
        }
    }
    
    public boolean isConstant()
    {
        return true;
    }

    /**
     * Evaluates to itself.
     */
    public Expression evaluate(Environment env) 
    {
      return this;
    }

    public boolean structureEquals(Expression b, MatchingContext context, 
                            Environment env, boolean fuzzy)
    {
        if (b == this)
            return true;

        if (!(b instanceof AntialiasedExpression))
            return false;

        AntialiasedExpression ab = (AntialiasedExpression) b;

        // Context and fuzzy are ignored, because the flag is the only state.
        return (antialiased == ab.antialiased);
    }
    
    public String getExpressionType()
    {
        return TYPE;
    }    
}
