package calrira.graphics;

import calrira.expr.Environment;
import calrira.expr.Expression;
import calrira.expr.GraphicsExpression;
import calrira.expr.TerminalExpression;
import calrira.symbolic.MatchingContext;

/**
 * An expression that saves the current clipping region and transform.
 */

public class SaveStateExpression extends TerminalExpression implements Drawable, GraphicsExpression {

    private static final String TYPE = "SaveStateExpression";

    // Singleton object
    public static final SaveStateExpression INSTANCE = new SaveStateExpression();

    /**
     * Private, so INSTANCE is the only object and structureEquals can rely on identity.
     */
    private SaveStateExpression() {}

    
    /** Returns null; this expression has no extent. */

    public BoundingBox getBoundingBox() {
        return null;
    }
    

    /**
     * When drawn on a graphics view, saves the current clipping region and transform.
     *
     * @see calrira.graphics.GraphicsView#saveClip()
     * @see calrira.graphics.GraphicsView#saveTransform()
     */

    public void draw( GraphicsView graphics ) {
        // The clip is saved before the transform. In SVGRenderer both go on one stack, so this
        // makes two entries and two save points, which the restores must undo in reverse order.
        graphics.saveClip();
        graphics.saveTransform();
    }


    public Drawable getDrawable() {
        return this;
    }
    

    public Expression evaluate(Environment env) {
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
