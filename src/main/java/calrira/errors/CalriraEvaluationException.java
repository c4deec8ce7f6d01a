package calrira.errors;

/**
 * An error that occurred while parsing or evaluating through the
 * embedding API.
 */

public class CalriraEvaluationException extends CalriraException {
	public CalriraEvaluationException(String msg) {
		super(msg);
	}
}
