package calrira.io;

import calrira.expr.EvaluationException;
import calrira.expr.Expression;

/**
 * This Exception is thrown for errors in Calrira's input/output operations.
 *
 * @see EvaluationException
 */

public class CalriraIOException extends EvaluationException {

  /**
   * Creates a new CalriraIOException with the specified detail message.
   *
   * @param message  The message to be associated with this exception.
   * @param source   The expression that caused the error.
   */
  public CalriraIOException(String message, Expression source) {
    // Being an EvaluationException, it passes through methods that declare only
    // EvaluationException.
    super(message, source);
  }
}
