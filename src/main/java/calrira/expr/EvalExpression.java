package calrira.expr;

import calrira.security.RestrictiveSecurityHelper;
import calrira.security.SecurityHelper;
import calrira.symbolic.MatchingContext;

/**
 * This expression contains a single child, which can be a string.  When evaluated, it 
 * evaluates the child.  If the result is a list, each expression in the 
 * list is evaluated and the results are returned as a list.  Strings are
 * parsed and evaluated in the current environment.
 */

public class EvalExpression extends NonTerminalExpression {

	public static final String TYPE = "eval";

	// If true, rethrow the exceptions
	private boolean rethrow;
	/**
	 * When true, evaluation runs in a new BasicContextFrame pushed with hideLocals set and popped
	 * in finally.
	 */
	private boolean hideLocals;

	public EvalExpression(Expression body, boolean rethrow, boolean hideLocals) {
		super(1);
		this.rethrow = rethrow;
		this.hideLocals = hideLocals;

		// A list body contributes only its first element. An empty list prints a message and
		// leaves no child.
		if (body instanceof ListExpression) {
			try {
				appendChild(body.getChild(0));
			} catch (InvalidChildException ice) {
				System.out.println("Cannot construct EvalExpression with empty list");
			}
		} else {
			appendChild(body);
		}
	}
	
	@Override
	public Expression evaluate(final Environment env) throws EvaluationException {
		return evaluate(getChild(0).evaluate(env), env, rethrow, hideLocals);
	}
    
	/**
	 * The frame is pushed inside the try, so finally always restores the saved security helper and
	 * pops the frame, even when an exception is rethrown.
	 */
	private static Expression evaluate(Expression expr, Environment env, boolean rethrow, boolean hideLocals) 
			throws EvaluationException {
		
		// Save the current security helper
		SecurityHelper sh = env.getSecurityHelper();

		try {
			// Use restrictive security while evaluating
			env.setSecurityHelper(RestrictiveSecurityHelper.INSTANCE);

			// If we're supposed to hide locals, create a local frame
			if (hideLocals)
				env.addContextFrame(new BasicContextFrame(), true);

			// Statements return their result directly, lists are evaluated element by element, and
			// anything else goes through evaluatePart.
			if (expr instanceof Statements) {
				return evaluatePart(expr, env, rethrow);
			} else if (expr instanceof ListExpression) {
				ListExpression l = (ListExpression) expr;

				int len = l.getChildCount();
				BasicListExpression b = new BasicListExpression(len);

				for (int i = 0; i < len; i++) {
					try {
						Expression ex = evaluatePart(l.getChild(i), env, rethrow);
						b.appendChild(ex);
					} catch (EvaluationException ee) {
						// Without rethrow a failing element becomes undef, so the result keeps one
						// entry per input element.
						if (rethrow) {
							throw ee;
						} else
							b.appendChild(UndefExpression.UNDEF);
					}
				}
				expr = b;
			} else {
				expr = evaluatePart(expr, env, rethrow);
			}
		} catch (InvalidChildException ice) {
			env.outputln("EvalExpression.evaluate: invalid child:\n  " + ice.toString());
		} finally {
			// Restore original security helper
			env.setSecurityHelper(sh);

			// If we're supposed to hide locals, pop our local frame
			if (hideLocals)
				env.removeContextFrame();

		}

		// After an InvalidChildException the message has been output and expr is returned as it
		// was.
		return expr;
	}

	/**
	 * A string is parsed with env.eval and the tree evaluated; a null string gives void. Without
	 * rethrow an EvaluationException gives undef, and any other Throwable gives undef regardless
	 * of rethrow.
	 */
	private static Expression evaluatePart(Expression the_expression, Environment env, boolean rethrow) throws EvaluationException {
		Expression ret;

		try {
			if (the_expression instanceof StringExpression) {
				String the_string = ((StringExpression) the_expression).getString();

				if (the_string == null) {
					ret = VoidExpression.VOID;
				} else {
					ret = env.eval(the_string).evaluate(env);
				}
			} else {
				ret = the_expression.evaluate(env);
			}
		} catch (EvaluationException ee) {
			if (rethrow)
				throw ee;
			else
				ret = UndefExpression.UNDEF;
		} catch (Throwable t) {
			ret = UndefExpression.UNDEF;
		}

		return ret;
	}

	public boolean isConstant() {
		return false;
	}
	
	public boolean structureEquals(Expression expr, MatchingContext mc, Environment env, boolean subsetAllowed) {
		return this == expr ? true : expr instanceof EvalExpression ? childrenEqual(expr, mc, env, subsetAllowed) : false;
	}

	public String getExpressionType() {
		return TYPE;
	}

}
