package calrira.symbolic;

import calrira.expr.BasicStringExpression;
import calrira.expr.Environment;
import calrira.expr.Expression;
import calrira.expr.InvalidChildException;
import calrira.expr.ListExpression;
import calrira.expr.SelfDisplayingExpression;
import calrira.format.FormatOptions;
import calrira.function.FunctionCallExpression;

/**
 * Represents a pattern that matches a function call.  A FunctionPattern
 * has a name and a list of argument patterns, where the name is optional.
 * When matched, the name is bound to the whole function call and the
 * arguments are matched against the argument patterns.
 */
public class FunctionPattern implements Expression, ExpressionPattern,
		SelfDisplayingExpression {

	private static final boolean DEBUG = false;

	public final static String TYPE = "FunctionPattern";
	private String name;
	private ListExpression args;
	private BasicStringExpression nameExpression;


	/**
	 * Make a pattern that matches a function with a particular name and/or
	 * argument expression.
	 */
	public FunctionPattern(String name, ListExpression args) {
		// An empty name is treated like no name, so getName returns null in both cases.
		if (name != null && name.length() > 0)
			this.name = name;
		else
			this.name = null;

		this.args = args;
		// Built from the raw argument, so child 0 exists even when the pattern has no name.
		this.nameExpression = new BasicStringExpression(name);
	}


	/**
	 * Returns a string name for this pattern.
	 */
	public String getName() {
		return name;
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
		env.outputln("Unexpected eval of FunctionPattern.");

		return this;
	}


	public boolean isConstant() {
		return false;
	}


	/**
	 * Matches against another named FunctionPattern with the same name, or
	 * against a FunctionCallExpression with the same number of arguments.
	 */
	public boolean structureEquals(Expression other, MatchingContext ctx,
			Environment env, boolean backtracking) {

		if (this == other) return true;

		boolean equal = true;

		if (other instanceof FunctionPattern && name != null) {
			FunctionPattern f = (FunctionPattern) other;

			// If they are both patterns which name the functions they
			// match, just make sure the function names and argument
			// expressions are structurally equivalent.
			if (name.equals(f.getName()))
				equal = args.structureEquals(f.args, ctx, env, backtracking);
			else
				equal = false;

		} else if (other instanceof FunctionCallExpression) {
			// This is the normal case, since we are matching this pattern
			// against a FunctionCallExpression.

			try {
				// Only match if we actually have a name pattern
				if (name != null) {
					Expression boundVal = ctx.getVariable(name);

					int childCount = getChildCount();
					// Both counts include the name at child 0. A pattern with 2 argument patterns
					// has 3 children.
					if (childCount != other.getChildCount()) {
						// Bail early: They will never match.
						return false;
					}

					int oldval = 0;
					// A rollback level is taken only when backtracking, so that the finally block
					// can undo bindings made here.
					if (backtracking)
						oldval = ctx.beginMatch();

					try {
						if (boundVal == null) {
							// If the variable is not bound, then just bind it to the other
							// expression.
							ctx.setVariable(name, other);
						} else if (! boundVal.structureEquals(other, ctx, env,
								backtracking)) {
							// An existing binding must match this call.
							equal = false;
						}


						// Now that we have a binding for our name, check the arguments
						// for equality.
						for (int i=1; equal && i<childCount; i++) {
							Expression a1, a2;

							a1 = getChild(i);
							a2 = other.getChild(i);

							if (! a1.structureEquals(a2, ctx, env,
								backtracking)) {

								equal = false;
								break;
							}
						}

						// Discards the snapshots on success, so the rollback in finally keeps
						// these bindings. On failure, the rollback undoes them.
						if (equal) ctx.saveMatches();
					} finally {
						if (backtracking) ctx.rollbackMatch(oldval);
					}
				} else {
					equal = false;
				}
			} catch (InvalidChildException ice) {
				System.out.println("FunctionPattern: " +
					"unexpected InvalidChildException\n  " + ice);
				equal = false;
			}
		} else {
			// Anything else does not match.
			equal = false;
		}

		return equal;
	}


	/**
	 * Returns the expression type
	 */
	public String getExpressionType() {
		return TYPE;
	}

	/**
	 * Returns the number of sub-expressions (children) this expression has.
	 */
	public int getChildCount() {
		// Adds 1 for the name child: 2 argument patterns give 3 children.
		return args.getChildCount() + 1;
	}


	/**
	 * Returns the given child of this expression, as arrays do, from 0 
	 * to numChildren-1.
	 */
	public Expression getChild(int index) throws InvalidChildException {
		// Index 0 is the name, and later indices are shifted down by one into args.
		if (index == 0)
			return nameExpression;
		else
			return args.getChild(index - 1);
	}



	/**
	 * Returns the string representation of this expression
	 */
	public String toString(Environment env, int level, FormatOptions fo) {
		if (name == null)
			return "PATTERN:_" + env.format(args);
		else
			return "_" + name + env.format(args);
	}
}
