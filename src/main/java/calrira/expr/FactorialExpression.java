/*
 * Evaluates a one-child factorial node. doOperation evaluates the child and replaces an
 * integer-valued unit argument with its factorial, and any other kind of argument leaves this node
 * itself as the result. The symbol, precedence and left associativity describe the operator.
 * structureEquals matches only other factorial nodes whose children are equal.
 */
package calrira.expr;

import calrira.errors.NotAnIntegerException;
import calrira.function.BuiltinFunctionSource;
import calrira.function.Factorial;
import calrira.symbolic.MatchingContext;

/** This represents a factorial expression in a tree. */

public class FactorialExpression extends CachingExpression implements
		OperatorExpression {

	public final static String TYPE = "Factorial";

	public FactorialExpression(Expression arg) {
		super(1);
		appendChild(arg);
	}

	protected Expression doOperation(Environment env)
			throws EvaluationException {
		Expression arg = null;

		try {
			arg = getChild(0).evaluate(env);
			// An undefined symbol only draws a warning outside symbolic mode; it is not a unit, so
			// the node is returned unevaluated.
			if (arg instanceof SymbolExpression) {
				if (!env.getSymbolicMode()) {
					env.outputln("Warning: undefined symbol \""
							+ ((SymbolExpression) arg).getName() + "\".");
				}
			}

		} catch (InvalidChildException ice) {
			throw new InvalidArgumentException(
					"FactorialExpression: trouble getting child", this);
		}

		if (arg instanceof UnitExpression) {
			try {
				int val = BuiltinFunctionSource.getIntegerValue(arg);
				// getIntegerValue can give negative integers, so a value such as -3 is rejected
				// here, while 0 passes on to Factorial.factorial.
				if (val < 0)
					throw new InvalidArgumentException(
							"Argument to factorial must be a dimensionless, "
									+ "non-negative integer.  Argument was " + val,
							arg);

				return DimensionlessUnitExpression.construct(Factorial
						.factorial(val));
			} catch (NotAnIntegerException e) {
				// A unit value that getIntegerValue cannot turn into an int gets the same kind of
				// error.
				throw new InvalidArgumentException(
						"Argument to factorial must be a dimensionless, "
								+ "non-negative integer", arg);
			}
		}

		// TODO:  Handle symbolic expressions?
		// TODO:  Handle real values?  Handle complex values?

		return this;
	}

	public String getSymbol() {
		return "!";
	}

	public int getPrecedence() {
		return PREC_FACTORIAL;
	}

	public int getAssociativity() {
		return ASSOC_LEFT;
	}

	public boolean structureEquals(Expression e, MatchingContext context,
			Environment env, boolean exactEquals) {
		if (this == e)
			return true;

		if (!(e instanceof FactorialExpression))
			return false;

		return (childrenEqual(e, context, env, exactEquals));
	}

	public String getExpressionType() {
		return TYPE;
	}
}
