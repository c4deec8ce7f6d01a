package calrira.expr;

/**
 *  A global singleton that *passes through* expressions to
 *  implement the Functional Expression Factory interface
 *  so we can keep the type checker happy.
 */

public class IdentityExpressionFactory<In extends Expression, Out extends Expression> implements ExpressionFactory<In, Out> {
	public static final IdentityExpressionFactory INSTANCE = new IdentityExpressionFactory() ;

	public IdentityExpressionFactory() {
		super() ;
	}

	@SuppressWarnings("unchecked")
	public Out makeExpression(In expr, Environment env) {
		// Unchecked cast that returns the same object. A caller whose Out type the object does not
		// really have gets a ClassCastException at its own use site.
		return (Out) expr ;
	}
}
