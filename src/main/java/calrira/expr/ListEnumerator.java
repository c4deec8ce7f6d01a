package calrira.expr;

/**
 *  An implementation of CalriraEnumeration to return an enumeration
 *  over an underlying ListExpression.
 */

public class ListEnumerator<T extends Expression> implements CalriraEnumeration<T> {

	////////////////////  Private Variables  ////////////////////

	private ListExpression<T> list ;
	private int index ;
	
	////////////////////  Public Methods  ////////////////////

	/**
	 *  Create a new ListEnumerator over the given list.
	 */
	public ListEnumerator(ListExpression<T> list) {
		this.list = list ;
		this.index = 0 ;
	}

	////////////////////  Semi-Public Methods  ////////////////////


	/**
	 *  Get the next element in the list, or null if there are no more.
	 */
	public T getNext(Environment env)
		throws EvaluationException {

		T retVal = null ;

		// A disposed enumerator (list null) reports exhaustion instead of failing. The child count
		// is reread on each call.
		if ((list != null) && (index < list.getChildCount())) {
			// The element at the current index is returned, then the index advances.
			retVal = (T) list.getChild(index++) ;
		}

		return retVal ;
	}


	/**
	 *  Free any resources used to do our enumeration from the list.
	 */
	public void dispose() {

		// Simply release our reference to the list.
		list = null ;
	}

} // End of class ListEnumerator
