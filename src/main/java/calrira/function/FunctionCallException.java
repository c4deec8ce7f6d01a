/*
 * Signals an evaluation error that arose while calling a function.
 */
package calrira.function;

import calrira.expr.EvaluationException;
import calrira.expr.Expression;

public class FunctionCallException extends EvaluationException {
  public FunctionCallException(String message, Expression expr) {
    super(message, expr);
  }
  /**
   * Returns without recording a stack trace, so each throw skips that cost.
   */
  public Throwable fillInStackTrace() { return this; }
}
