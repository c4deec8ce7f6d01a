/*
 * A singleton terminal expression whose drawing makes the view restore its transform and nothing
 * else. It is constant, evaluates to itself, has no bounding box, and matches structurally only
 * itself.
 */
package calrira.graphics;

import calrira.expr.Environment;
import calrira.expr.Expression;
import calrira.expr.GraphicsExpression;
import calrira.expr.TerminalExpression;
import calrira.symbolic.MatchingContext;

public class RestoreTransformExpression extends TerminalExpression implements Drawable, GraphicsExpression {
    /**
     * The only instance, because the constructor is private; equality is by identity.
     */
    public static final RestoreTransformExpression INSTANCE = new RestoreTransformExpression();
    static private final String TYPE = "RestoreTransformExpression";

    private RestoreTransformExpression() {}

    public BoundingBox getBoundingBox() {
        // Returns null since the marker paints no pixels and so has no extent.
        return null;
    }

    public void draw(GraphicsView view) {
        // Leaves the clip as it is; restoring both is done by the restore-state marker.
        view.restoreTransform();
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
        return ref == this;
    }
}
