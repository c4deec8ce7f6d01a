package calrira.function;

import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;

/**
 * Compares two expressions to determine their order.
 *
 */
 public interface Orderer
 {
 /**
  * May throw EvaluationException, so callers must handle a comparison that fails.
  */
 public int compare(Expression a, Expression b, Environment env, Expression data)
	 throws EvaluationException;
 }
