package calrira.expr;

/**
 *  An enumeration used to implement foreach constructs.
 */

public interface CalriraEnumeration<T extends Expression> {

	/**
	 *  Dispose of whatever resources this enumeration may have allocated.
	 */
	void dispose() ;

	/**
	 *  Return the next element in the enumeration, or null if exhausted.
	 */
	T getNext(Environment env)
		throws EvaluationException ;
}
