package calrira.expr;

/** This class is for operations that only need to be evaluated once, and
	afterward it can cache the result.
	
	Concrete subclasses must implement doOperation().
*/

public abstract class CachingExpression extends NonTerminalExpression {

	/**
	 * The constant state starts as UNKNOWN. It is settled by the first evaluate or isConstant
	 * call.
	 */
	private static final byte UNKNOWN      = 0;
	private static final byte NON_CONSTANT = 1;
	private static final byte CONSTANT     = 2;
	
	private byte constantFlag = UNKNOWN;
	
	
	private Expression result = null;
	
	/** Inherit from the constructor of NonTerminalExpression.
	 
	 	@param argc The number of expression arguments that this expression takes.
	*/
	public CachingExpression(int argc) {
		super(argc);
	}

	public void appendChild(Expression e) {
		super.appendChild(e);
		// Any change to the children clears the cache, so a result computed from old children is
		// never returned.
		clearCache();
	}

	protected void replaceChild(int which, Expression e) {
		super.replaceChild(which, e);
		clearCache();
	}

	protected void insertBefore(int which, Expression e) {
		super.insertBefore(which, e);
		clearCache();
	}


	/** Clear all cached information, such as being constant or the result of 
		an operation */
	protected void clearCache() {
		result = null;
		constantFlag = UNKNOWN;
	}

	public Expression evaluate(Environment env) throws EvaluationException {
		// The cached result is returned only when every child is constant. Otherwise doOperation
		// runs on each call.
		if (constantFlag == CONSTANT && result != null)
			return result;
		
		result = doOperation(env);
			
		if (constantFlag == UNKNOWN)
			resolveConstantFlag();
		
		return result;
	} /* evaluate */

	/** Determine whether all children are constant, and set the flag. */
	private void resolveConstantFlag() { 
		if (constantFlag != UNKNOWN) {
			return;
		}
		
		try {
			int argc = getChildCount();
			for (int i = 0; i < argc; i++) {
				Expression thisChild = getChild(i);
				// A null child counts as non-constant.
				if ((thisChild == null) || !thisChild.isConstant()) {
					constantFlag = NON_CONSTANT;
					return;
				}
			}
			
			// No non-constant children were found, instance is constant.
			constantFlag = CONSTANT;

		} catch (InvalidChildException ice) {
			// On this exception the flag stays UNKNOWN, so isConstant returns false and resolution
			// is tried again later.
			System.out.println(ice);
		}
	} /* resolveConstantFlag */

	public boolean isConstant() {
		if (constantFlag == UNKNOWN) {
			resolveConstantFlag();
		}
		
		return constantFlag == CONSTANT;
	}


	protected abstract Expression doOperation(Environment env) throws EvaluationException;
}
