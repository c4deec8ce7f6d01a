package calrira.function;

import calrira.errors.ConformanceException;
import calrira.expr.ArrayUtils;
import calrira.expr.BasicDictionaryExpression;
import calrira.expr.DictUtils;
import calrira.expr.DictionaryExpression;
import calrira.expr.DimensionlessUnitExpression;
import calrira.expr.EnumeratingExpression;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.CalriraEnumeration;
import calrira.expr.HashingExpression;
import calrira.expr.InvalidArgumentException;
import calrira.expr.ListExpression;
import calrira.numeric.NumericException;

/**
 * A "frequency counter" class that counts how often each item occurs.
 */
public class Counter {

	/**
	 * Returns a DictionaryExpression showing how many of each item
	 * is in e, taken from its elements.  The keys in the
	 * hash will be items from e, with the values being the number
	 * of times those items are in e.
	 *
	 */
	public static DictionaryExpression countToDict(final Expression e,
		final Environment env)
		throws InvalidArgumentException, NumericException, EvaluationException 
	{
		final BasicDictionaryExpression hash = new BasicDictionaryExpression();

		// Only EnumeratingExpressions can be counted; anything else is rejected before counting
		// starts.
		if ((!(e instanceof EnumeratingExpression)))
			throw new InvalidArgumentException("Counter.java:  The "
				+ "expression " + env.format(e) + " is not an "
				+ "EnumeratingExpression so its parts can not be counted.", e);
    
		final CalriraEnumeration p = ((EnumeratingExpression) e).getEnumeration(env);

		// A null enumeration is treated as empty, which gives an empty dictionary.
		if (p != null) {
			try {
				for (;;) {
					final Expression next = p.getNext(env);
					// A null value from getNext marks the end of the enumeration.
					if (next == null)
						break;

					// One unhashable element aborts the whole count. The finally block still
					// disposes the enumeration.
					if (!(next instanceof HashingExpression))
						throw new InvalidArgumentException("Counter.countToDict"
							+ ":  cannot count " + env.format(next) + " because "
							+ "it is not hashable.", e);

					try {
						DictUtils.increment(hash, (HashingExpression) next,
							DimensionlessUnitExpression.ONE, env);
					} catch (ConformanceException ce) {
						throw new InvalidArgumentException("Counter.countToDict"
							+ ":  unexpected ConformancException:\n  " + ce, e);
					}
				}
			} finally {
				// Runs on both normal and exceptional exits, so the enumeration is always
				// released.
				p.dispose();
			}
		}

		return hash;
	}


	/**
	 * Returns a sorted ListExpression showing how many of each item
	 * is in e, taken from its elements.  The sort order is
	 * based on the frequency of occurrence.
	 */
	public static ListExpression countToArray(final Expression e, final Environment env)
		throws InvalidArgumentException, NumericException, EvaluationException 
	{
		final DictionaryExpression hash = countToDict(e, env);

		final ListExpression array = ArrayUtils.toArray(hash, env);

		// Sort the array based on the frequency
		Sorter.sort(array, FrequencyOrderer.INSTANCE, env, null);
      
		return array;
	}

}
