/*
 * Serves as the base for expressions that carry one colour and behave as constant graphics
 * expressions. The colour is exposed as four dimensionless children, red, green, blue and alpha,
 * each scaled from 0–255 to 0–1. Two such expressions match structurally when their expression
 * types agree and all four children match. Evaluation returns the same object, and no bounding box
 * is reported.
 */
package calrira.graphics;

import calrira.expr.DimensionlessUnitExpression;
import calrira.expr.Environment;
import calrira.expr.Expression;
import calrira.expr.GraphicsExpression;
import calrira.expr.InvalidChildException;
import calrira.symbolic.MatchingContext;

/**
 * A base class for expressions that change a color.
 * <p>
 * The red, green, blue, and alpha components of the color are exposed
 * as four dimensionless children in the range 0 to 1.
 */

public abstract class AbstractColorChangeExpression implements Drawable, GraphicsExpression {

	//===== FIELDS =====

	protected CalriraColor color;

	//===== METHODS ======

	protected AbstractColorChangeExpression(final CalriraColor color) {
		this.color = color;
	}

	public CalriraColor getColor() {
		return color;
	}

	/**
	 * Color changes don't have bounding boxes.
	 */
	public BoundingBox getBoundingBox() {
		// A null box means the colour change adds nothing to a drawing's extent.
		return null;
	}

	public Drawable getDrawable() {
		return this;
	}

	public int getChildCount() {
		return 4;
	}

	public Expression getChild(final int i) throws InvalidChildException {
		switch (i) {
			case 0:
				// Each channel is divided by 255, so 255 becomes 1.0 and 128 about 0.502.
				return DimensionlessUnitExpression.construct(color.getRed() / 255.);
			case 1:
				return DimensionlessUnitExpression.construct(color.getGreen() / 255.);
			case 2:
				return DimensionlessUnitExpression.construct(color.getBlue() / 255.);
			case 3:
				return DimensionlessUnitExpression.construct(color.getAlpha() / 255.);
			default:
				throw new InvalidChildException("Invalid child for color", this);
		}
	}

	public boolean isConstant() {
		return true;
	}

	public boolean structureEquals(final Expression expr, final MatchingContext mc, final Environment env, boolean equ) {
		if (expr == this) {
			return true;
		}

		if (expr.getExpressionType() != getExpressionType()) {
			return false;
		}

		// Fixed at 4 to match getChildCount.
		int childCount = 4;

		for (int i = 0; i < childCount; i++) {
			try {
				if (!getChild(i).structureEquals(expr.getChild(i), mc, env, equ)) {
					return false;
				}
			} catch (InvalidChildException ice) {
				// Raised when the other expression has fewer than four children, which counts as a
				// mismatch.
				return false;
			}
		}

		return true;
	}

	public Expression evaluate(final Environment env) {
		return this;
	}
}
