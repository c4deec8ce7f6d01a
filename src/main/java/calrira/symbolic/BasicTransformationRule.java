/*
 * Holds a rule that rewrites a from-expression into a to-expression, with an optional condition.
 * It exposes those parts as an expression's children: from, then to, then the condition only when
 * one was given. It prints as "from <-> to", reports itself as neither constant nor bidirectional,
 * and compares structurally by its from and to sides.
 */
package calrira.symbolic;

import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.InvalidChildException;
import calrira.expr.SelfDisplayingExpression;
import calrira.format.FormatOptions;

public class BasicTransformationRule implements TransformationRule, SelfDisplayingExpression {
	private Expression fromExpr;
	private Expression toExpr;
	private Expression condition;

	/** Constructor */
	public BasicTransformationRule(Expression from, Expression to,
						 		   Expression condition) {
		fromExpr = from;
		toExpr = to;
		this.condition = condition;
	}

	/** Return a string describing this expression. */
	public String toString(Environment env, int precedenceLevel, FormatOptions options) {
		// Both sides are formatted at the caller's precedence level, and the condition is left out
		// of the text.
		return env.format(fromExpr, precedenceLevel, options) + " <-> " + env.format(toExpr, precedenceLevel, options);
	}

	public String toString(Environment env) {
		return env.format(fromExpr) + " <-> " + env.format(toExpr);
	}

	public int getChildCount() {
		// The count drives which indices getChild accepts, so index 2 is valid only when a
		// condition exists.
		return (condition != null) ? 3 : 2;
	}

	public Expression getChild(int ndx) throws InvalidChildException {
		Expression ret;
		// For example, asking for index 2 on a rule built with a null condition throws
		// InvalidChildException, as does any negative index.
		if (ndx == 0)
			ret = fromExpr;
		else if (ndx == 1)
			ret = toExpr;
		else if (ndx == 2 && condition != null)
			ret = condition;
		else
			throw new InvalidChildException ("BasicTransformationRule.getChild:  Invalid child " + ndx, this);

		return ret;
	}

	public boolean isConstant() {
		return false;
	}

	public Expression getFrom() { return fromExpr; }

	public Expression getTo() { return toExpr; }

	public Expression evaluate(Environment env) throws EvaluationException {
		// Reaching this prints a warning to standard error and hands back the rule itself
		// unchanged.
		System.err.println("Unexpected evaluation of BasicTransformationRule");
		return this;
	}

	public boolean isBidirectional() {return false;}
	public Expression getCondition() {return condition;}
	
	/** Return true if this object is equal to or structurally equal to the
		 second argument. */	
	public boolean structureEquals (Expression b, MatchingContext context,
										Environment env, boolean requireCanonical) {
		if (this == b)
			return true;
		// The condition is not compared, so two rules that differ only in their conditions count
		// as equal. The same context is used for both sides, so pattern variables bound while
		// matching from also constrain the match of to.
		if ((b instanceof BasicTransformationRule) 
			&& fromExpr.structureEquals(((BasicTransformationRule)b).fromExpr, context, env, requireCanonical)
			&& toExpr.structureEquals(((BasicTransformationRule)b).toExpr, context, env, requireCanonical))
			return true;

		return false;
	}



	public String getExpressionType() {return "TransformationRule";}

}
