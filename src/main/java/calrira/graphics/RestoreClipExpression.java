/*
 * A singleton terminal expression that, when drawn, tells the view to restore its clip. It
 * evaluates to itself, has no bounding box, and matches only itself structurally.
 */
package calrira.graphics;

import calrira.expr.Environment;
import calrira.expr.Expression;
import calrira.expr.GraphicsExpression;
import calrira.expr.TerminalExpression;
import calrira.symbolic.MatchingContext;

public class RestoreClipExpression extends TerminalExpression implements Drawable, GraphicsExpression {
    /**
     * The constructor is private, so this shared instance is the only one, and identity comparison
     * is enough for equality.
     */
    public static final RestoreClipExpression INSTANCE = new RestoreClipExpression();
    static private final String TYPE = "RestoreClipExpression";

    private RestoreClipExpression() {}

    /**
     * Returns null because the marker draws nothing, so it adds no extent.
     */
    public BoundingBox getBoundingBox() {
        return null;
    }

    public void draw(GraphicsView view) {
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
        // Structural matching succeeds only when the reference is this exact singleton.
        return ref == this;
    }
}
