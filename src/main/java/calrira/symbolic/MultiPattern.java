package calrira.symbolic;

import calrira.expr.AssignableExpression;
import calrira.expr.CannotAssignException;
import calrira.expr.Environment;
import calrira.expr.Expression;
import calrira.expr.InvalidChildException;
import calrira.expr.NonTerminalExpression;
import calrira.expr.SelfDisplayingExpression;
import calrira.format.FormatOptions;

/**
 * Represents a pattern made of an AnythingPattern combined with another
 * expression.  It cannot be assigned to.
 */
public class MultiPattern extends NonTerminalExpression
						   	  implements ExpressionPattern,
                                         SelfDisplayingExpression,
						                 AssignableExpression {

	public final static String TYPE = "MultiPattern";


	/**
	 * Factory method.
	 */
	public static MultiPattern construct(AnythingPattern x, Expression y) {
		// The factory requires the first child to be an AnythingPattern, while the private
		// constructor accepts any expression.
		return new MultiPattern(x, y);
	}
	

	// Private so that instances are created through construct()
	private MultiPattern(Expression a1, Expression a2) {
		// Always exactly two children: the AnythingPattern first, then the other expression.
		super(2);
		appendChild(a1);
		appendChild(a2);
	}


	/**
	 * Returns the specificity of this expression.  Since this is not a literal,
	 * this is a low number.
	 *     30
	 */
	public int getSpecificity() {
		return ExpressionPattern.SPECIFICITY_ANYTHING;
	}


	////////////////////////////////////////////////////////////
	//                                                        //
	//  METHODS FROM Expression INTERFACE                     //
	//                                                        //
	////////////////////////////////////////////////////////////


	public Expression evaluate(Environment env) {
		env.outputln("Unexpected eval of MultiPattern.");

		return this;
	}


	public boolean isConstant() {
		return false;
	}


	/**
	 * Just makes sure the patterns are structurally equivalent.
	 * @param other The other expression to check against.
	 * @param env The environment to use for the match.
	 * @return True if they are the same.
	 */
	public boolean structureEquals(Expression other, MatchingContext ctx,
			Environment env, boolean backtracking) {

		// Matches only another MultiPattern with structurally equal children. No binding is made
		// against a non-pattern expression.
		if (this == other) return true;

		// Only another MultiPattern can match.
		if (! (other instanceof MultiPattern))
			return false;

		return (childrenEqual(other, ctx, env, backtracking));
	}




	/**
	 * Returns the expression type.
	 */
	public String getExpressionType() {
		return TYPE;
	}



	/**
	 * Converts the expression to a string.
	 */
	public String toString(Environment env, int format, FormatOptions fo) {
		// With children a and b this gives "MULTIPATTERN:a:b".
		StringBuffer retval = new StringBuffer("MULTIPATTERN");

		int childCount = getChildCount();

		try {
			for (int i=0; i<childCount; i++) {
				retval.append(":" + env.format(getChild(i), format, fo));
			}
		} catch (InvalidChildException ce) {
			System.err.println("Unexpected InvalidChildException in MultiPattern.toString:\n" + 
					"  " + ce);
		}


		return retval.toString();
	}


	public String getName() {
		// A MultiPattern never has a name of its own.
		return null;
	}


	/**
	 * Declared assignable but always refuses, so the error appears when assignment is attempted,
	 * not when the expression is constructed.
	 */
	public void assign(Expression rhs, Environment env) throws CannotAssignException
	{
		throw new CannotAssignException("Cannot assign to " + env.format(this),
										this);
	}
}
