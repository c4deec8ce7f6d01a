package calrira.graphics;

import calrira.expr.Environment;
import calrira.expr.Expression;
import calrira.expr.GraphicsExpression;
import calrira.expr.TerminalExpression;
import calrira.symbolic.MatchingContext;

/**
 * An expression that saves the current clipping region.
 */

public class SaveClipExpression extends TerminalExpression implements Drawable, GraphicsExpression {

    private static final String TYPE = "SaveClipExpression";

    // Singleton object
    public static final SaveClipExpression INSTANCE = new SaveClipExpression();

    /**
     * Private, so INSTANCE is the only object and identity comparison is the same as equality.
     */
    private SaveClipExpression() {}

    
    /** Returns null; this expression has no extent. */

    public BoundingBox getBoundingBox() {
        // Callers must handle a null box.
        return null;
    }
    

    /**
     * When drawn on a graphics view, saves the current clipping region.
     *
     * @see calrira.graphics.GraphicsView#saveClip()
     */

    public void draw( GraphicsView graphics ) {
        // Only delegates. The view decides how the region is recorded.
        graphics.saveClip();
    }


    public Drawable getDrawable() {
        return this;
    }
    

    public Expression evaluate(Environment env) {
        // Already constant, so evaluation returns the same singleton.
        return this;
    }

    
    /**
     * Returns true
     */

    public boolean isConstant() { return true; }


    public String getExpressionType() {
        return TYPE;
    }


    /**
     * A singleton object cannot have arguments.
     */

    public boolean structureEquals( Expression e, MatchingContext context, calrira.expr.Environment env, boolean strict ) {
        return (e == this);
    }
}
