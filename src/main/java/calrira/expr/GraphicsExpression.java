package calrira.expr;

import calrira.graphics.Drawable;

/**
 *  An interface that denotes that this expression is something
 *  that can be rendered into a drawable object.
 */

public interface GraphicsExpression extends Expression {

	/**
	 *  Get the drawable object for this graphics expression.
	 */
	public Drawable getDrawable() ;
	
}
