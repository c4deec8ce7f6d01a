package calrira.expr;

import calrira.symbolic.MatchingContext;

/**
 * A class which represents a simple, evaluatable expression in Calrira.  These
 * objects have child objects and can be evaluated to produce a result.
 *
 */
public interface Expression {
	/**
	 * Return the number of direct child objects this object has.
	 */
	int getChildCount();

	/**
	 * Return a specific child of this object, which is also an expression.
	 */
	Expression getChild(int i) throws InvalidChildException;

	/**
	 * Evaluate this expression in the given environment.  This returns some
	 * object or primitive type, boxed up in an expression.
	 */
	Expression evaluate(Environment env) throws EvaluationException;

	/**
	 * A short type name. EvalExpression returns its TYPE constant "eval", and both enumeration
	 * classes return "Enumeration", so different classes can share one name and it does not
	 * identify the class.
	 */
	String getExpressionType();

	/**
	 *  Returns true if an expression contains no variables and can be evaluated
	 *  without causing a side-effect, exceeding resource limits, etc.
	 */
	boolean isConstant();

	/**
	 *  Makes a structural comparison of this expression against expr.  If any of the
	 *  existing variables in mc match identical variables, these will be replaced
	 *  by expr in this expression.  (i.e. If expr is "b", any matching "a" will become
	 *  "b".)  If "this" contains variables that do not match an existing variable in
	 *  "expr" this function will return false immediately, but will not modify "mc"
	 *  or this expression in any way.
	 */
	boolean structureEquals(Expression expr, MatchingContext mc, Environment env, boolean subsetAllowed);
}
