/*
 * Evaluation error carrying a message and the offending expression upward.
 */
package calrira.expr;

public class ValueNotFoundException extends EvaluationException {
  public ValueNotFoundException(String s, Expression offender) {
    super(s, offender);
  }
}
