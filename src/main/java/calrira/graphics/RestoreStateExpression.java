/*
 * A singleton terminal expression that, when drawn, makes the view restore both its transform and
 * its clip. It is constant, evaluates to itself, reports no bounding box, and matches only itself
 * structurally.
 */
package calrira.graphics;

import calrira.expr.Environment;
import calrira.expr.Expression;
import calrira.expr.GraphicsExpression;
import calrira.expr.TerminalExpression;
import calrira.symbolic.MatchingContext;

public class RestoreStateExpression extends TerminalExpression implements Drawable, GraphicsExpression {
    /**
     * The only instance, since the constructor is private; matching relies on identity.
     */
    public static final RestoreStateExpression INSTANCE = new RestoreStateExpression();
    static private final String TYPE = "RestoreStateExpression";

    private RestoreStateExpression() {}

    public BoundingBox getBoundingBox() {
        return null;
    }

    /**
     * Restores the transform before the clip, in this fixed order, each through its own view call.
     */
    public void draw(GraphicsView view) {
        view.restoreTransform();
        view.restoreClip();
    }

    public Drawable getDrawable() {
        return this;
    }

    public Expression evaluate(Environment env) {
        return this;
    }

    public boolean isConstant() {
        return true;
    }

    public String getExpressionType() {
        return TYPE;
    }

    public boolean structureEquals(Expression ref, MatchingContext context, Environment env, boolean biDirectional) {
        // Structural equality is plain identity with the singleton.
        return ref == this;
    }
}
