/*
 * Orders two expressions with ThreeWayComparison, turning its not-comparable and overlap failures
 * into InvalidArgumentException raised on the first argument, so callers only need to handle
 * evaluation errors.
 */
package calrira.function;

import calrira.errors.NotComparableException;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.InvalidArgumentException;
import calrira.expr.ThreeWayComparison;
import calrira.numeric.OverlapException;

/**  
 * A simple orderer that uses
 * {@link calrira.expr.ThreeWayComparison}.
 */   
public class DefaultOrderer implements Orderer {

	/**
	 * The only instance, because the constructor is private; callers share it.
	 */
	public static final DefaultOrderer INSTANCE = new DefaultOrderer();

	private DefaultOrderer() {
		// Singleton
	}

	/**
	 * The context argument is not used, so the order depends only on a, b and env.
	 */
	public int compare(final Expression a, final Expression b, final Environment env,
		final Expression context)
		throws EvaluationException
	{
		try {
 			return ThreeWayComparison.compare(a, b, env);
		} catch (NotComparableException nce) {
			throw new InvalidArgumentException("Sorter.compare: "
				+ "Arguments were not comparable:\n " + nce, a);
		} catch (OverlapException oe) {
			// An OverlapException is reported separately from incomparable types, as values that
			// could not be put in order.
			throw new InvalidArgumentException("Sorter.compare: "
				+ "Arguments were not orderable:\n " + oe, a);
		}
	}
}
