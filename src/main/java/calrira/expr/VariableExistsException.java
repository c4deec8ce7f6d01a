/*
 * Evaluation error carrying a message and the offending expression upward.
 */
package calrira.expr;

public class VariableExistsException extends EvaluationException {
  public VariableExistsException(String s, Expression offender) {
    super(s, offender);
  }
}
