package calrira.expr;

/**  An EvaluationException that is numeric (divide by zero, etc.) */
public class EvaluationNumericException extends EvaluationException {
  /**
   * Adds no state; lets callers catch numeric failures apart from others.
   */
  public EvaluationNumericException(String message, Expression expression) {
    super(message, expression);
  }
}
