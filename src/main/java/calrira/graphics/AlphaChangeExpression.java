/*
 * Sets the alpha of a graphics view when drawn: draw passes the stored value to the view's
 * setAlpha. The value is also exposed as a single dimensionless child. Instances are constant,
 * evaluate to themselves, report no bounding box and compare equal by exact double value.
 */
package calrira.graphics;

import calrira.expr.DimensionlessUnitExpression;
import calrira.expr.Environment;
import calrira.expr.Expression;
import calrira.expr.GraphicsExpression;
import calrira.expr.InvalidChildException;
import calrira.symbolic.MatchingContext;

/**
 * An expression which sets the alpha value used by the graphics view
 * when it is drawn.
 */

public class AlphaChangeExpression implements Drawable, GraphicsExpression {

	/**
	 * Returned by getExpressionType.
	 */
	public static final String TYPE = "AlphaChangeExpression";

	//===== FIELDS =====

	private double alpha;

	//===== METHODS =====

	public AlphaChangeExpression(final double alpha) {
		this.alpha = alpha;
	}

	public BoundingBox getBoundingBox() {
		return null;
	}

	public Drawable getDrawable() {
		return this;
	}

	public int getChildCount() {
		return 1;
	}

	public void draw(GraphicsView gv) {
		// On an AWTGraphicsView this goes to the rendering delegate, or prints an error if none
		// exists yet.
		gv.setAlpha(alpha);
	}

	public Expression getChild(final int i) throws InvalidChildException {
		switch (i) {
			case 0:
				return DimensionlessUnitExpression.construct(alpha);
			default:
				throw new InvalidChildException("Invalid child for alpha", this);
		}
	}

	public boolean isConstant() {
		return true;
	}

	public boolean structureEquals(final Expression expr, final MatchingContext mc, final Environment env, boolean equ) {
		if (expr == this) {
			return true;
		} else {
			// Exact comparison, so 0.5 matches 0.5 but NaN matches no other instance, since NaN is
			// never equal to itself.
			return (expr instanceof AlphaChangeExpression) && (alpha == ((AlphaChangeExpression) expr).alpha);
		}
	}

	public Expression evaluate(final Environment env) {
		return this;
	}

	public String getExpressionType() {
		return TYPE;
	}

}
