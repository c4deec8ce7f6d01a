package calrira.expr;

/**
 *  A global singleton that *passes through* expressions to
 *  implement the Functional Expression Factory interface
 *  so we can keep the type checker happy.
 */

public class HashingExpressionFactory implements ExpressionFactory<HashingExpression, HashingExpression> {
	public static final HashingExpressionFactory INSTANCE = new HashingExpressionFactory() ;

	public HashingExpressionFactory() {
		super() ;
	}

	/**
	 * Returns the argument itself with no copy or conversion, so input and output types are the
	 * same.
	 */
	public HashingExpression makeExpression(HashingExpression expr, Environment env) {
		return expr ;
	}
}
