package calrira.expr;

/**
 * A factory which creates expression objects from other objects.
 *
 */
public interface ExpressionFactory<In, Out extends Expression> {
	/**
	 * Called once per source element by the enumeration wrappers; a null result is handed on as
	 * null, the same value that marks exhaustion.
	 */
	Out makeExpression(In o, Environment env) throws EvaluationException;
}
