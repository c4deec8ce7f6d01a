/*
 * Wraps a clippable graphics expression so that drawing it sets a GraphicsView's clip to that path
 * instead of painting anything. Its bounding box is the path's, it evaluates to itself and counts
 * as constant, and it exposes the path as its single child at index 0.
 */
package calrira.graphics;

import calrira.expr.Environment;
import calrira.expr.Expression;
import calrira.expr.GraphicsExpression;
import calrira.expr.InvalidChildException;
import calrira.symbolic.MatchingContext;

public class ClipExpression implements Drawable, GraphicsExpression {

    private static final String TYPE = "ClipExpression";
    private ClippableGraphicsExpression clipPath;

    public ClipExpression(ClippableGraphicsExpression clipPath) {
        this.clipPath = clipPath;
    }

    public ClippableGraphicsExpression getClipPath() {
        return clipPath;
    }

    @Override
    public BoundingBox getBoundingBox() {
        return clipPath.getBoundingBox();
    }

    @Override
    public void draw(GraphicsView view) {
        view.clip(clipPath);
    }

    @Override
    public Expression evaluate(Environment env) {
        return this;
    }

    @Override
    public boolean isConstant() {
        return true;
    }

    @Override
    public String getExpressionType() {
        return TYPE;
    }

    @Override
    public Drawable getDrawable() {
        return this;
    }

    /**
     * Matches only this very object, so a separately built ClipExpression over the same path does
     * not match.
     */
    @Override
    public boolean structureEquals(Expression templ, MatchingContext match, Environment env, boolean onlyTop) {
        return templ == this;
    }

    @Override
    public int getChildCount() {
        return 1;
    }

    /**
     * Any index other than 0 throws InvalidChildException naming that index.
     */
    @Override
    public Expression getChild(int idx) throws InvalidChildException {
        if (idx != 0) {
            throw new InvalidChildException("ClipExpression.getChild: invalid child " + idx, this);
        }
        return clipPath;
    }
}
