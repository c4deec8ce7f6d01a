package calrira.expr;

import calrira.symbolic.MatchingContext;

/**
 *  A control construct to loop through all elements of a given list and
 *  execute the enclosed statements.
 */

public class ForLoop extends NonTerminalExpression {

	////////////////////  Private Variables  ////////////////////
	private String label;
	private boolean assignToArray;
	private String[] argNames;

	//////////////////// Public Constants ////////////////////
	
	public static final String TYPE = "for";

	////////////////////  Public Methods  ////////////////////

	/**
	 *  Create a for loop with the given symbol name and expression to enumerate.
	 */
	public ForLoop(String theSymbolName, Expression theEnumerableExpression, Expression theExpressionToExecute, String theLabel) {
		// Child count matches what is appended: symbol, enumerable and body, plus the label string
		// only when a label is given.
		super( (theLabel == null) ? 3 : 4 ) ;

		// Child order is fixed, because evaluate reads child 1 as the enumerable and child 2 as
		// the body.
		appendChild(new SymbolExpression(theSymbolName)) ;
		appendChild(theEnumerableExpression) ;
		appendChild(theExpressionToExecute) ;

		label = theLabel ;
		if (label != null) {
			appendChild(new BasicStringExpression(label)) ;
		}

		// A single name is stored as a one-element array so both evaluation paths index argNames
		// the same way.
		argNames = new String[1] ;
		argNames[0] = theSymbolName ;
		assignToArray = false ;
	}

	
	/**
	 *  Create a for loop that assigns to the given names.
	 */
	public ForLoop(ListExpression theNames, Expression theEnumerableExpression, Expression theExpressionToExecute, String theLabel) {
		super( (theLabel == null) ? 3 : 4 ) ;

		appendChild(theNames) ;
		appendChild(theEnumerableExpression) ;
		appendChild(theExpressionToExecute) ;

		label = theLabel ;
		if (label != null) {
			appendChild(new BasicStringExpression(label)) ;
		}

		// Marks the destructuring form, where evaluate spreads list elements across argNames.
		assignToArray = true ;

		// A name that is not a symbol leaves its slot null, and a failed child lookup stops the
		// scan with the remaining slots null.
		int count = theNames.getChildCount() ;
		argNames = new String[count] ;
		for (int i=0; i<count; i++) {
			try {
				Expression term = theNames.getChild(i) ;
				if (term instanceof SymbolExpression) {
					argNames[i] = ((SymbolExpression)term).getName() ;
				} else {
					System.out.println("ForLoop:  argument not a symbol") ;
				}
			} catch (InvalidChildException e) {
				System.out.println("ForLoop:  Unexpected child count.") ;
				break ;
			}
		}
	}
	////////////////////  Semi-Public Methods  ////////////////////

	/**
	 *  Evaluate the for expression, and return a VOID object.
	 */
	public Expression evaluate(Environment env)
		throws EvaluationException {

		Expression enumExp = getChild(1).evaluate(env) ;
		Expression retVal ;

		// An undefined enumerable runs no iterations and raises no error; the loop just yields
		// VOID.
		if (enumExp == UndefExpression.UNDEF) {
			retVal = VoidExpression.VOID ;

		} else {

			if (!(enumExp instanceof EnumeratingExpression)) {
				throw new InvalidArgumentException("ForLoop:  not a EnumeratingExpression: " + env.format(enumExp),this) ;
			}

			EnumeratingExpression enumExpression = (EnumeratingExpression) enumExp ;

			CalriraEnumeration enumer = enumExpression.getEnumeration(env) ;

			Expression bodyExpression = getChild(2) ;

			if (!assignToArray) {
				retVal = evaluateSingleCase(env, enumer, bodyExpression) ;

			} else {
				// Assign to an array of identifiers
				int size = argNames.length ;

				SymbolDefinition[] argDefs = null ;
				if (size > 0) {
					argDefs = new SymbolDefinition[size] ;
				}

				// Add a new context frame with our arguments in it undefined.
				env.addContextFrame(new BasicContextFrame(),false) ;

				// The frame pushed above is always popped, and the enumeration disposed, on normal
				// exit, on break, and on any exception.
				try {

					// Initialize all arguments to undefined.
					for (int i=0; i<size; i++) {
						argDefs[i] = env.setSymbolDefinition(argNames[i], UndefExpression.UNDEF) ;
					}

					// Execute once for each element
					Expression current ;
					// A null from getNext marks exhaustion.
					for (current = enumer.getNext(env); current != null; current=enumer.getNext(env)) {

						// A list element is spread by position. With names [a,b,c] and element
						// [1,2], a=1, b=2 and c=undef; elements beyond the names are ignored.
						if (current instanceof ListExpression) {
							int numChildren = current.getChildCount() ;
							for (int i=0; i<size; i++) {
								if (i < numChildren) {
									argDefs[i].setValue(current.getChild(i)) ;
								} else {
									argDefs[i].setValue(UndefExpression.UNDEF) ;
								}
							}

						} else {
							// Just assign the first value.
							argDefs[0].setValue(current) ;

							// Assign the rest to undefined.
							for (int i=1; i<size; i++) {
								argDefs[i].setValue(UndefExpression.UNDEF) ;
							}
						}

						try {
							// Evaluate the body
							bodyExpression.evaluate(env) ;
						} catch (NextException e) {
							String eLabel = e.getLabel() ;

							// An unlabeled next, or one naming this loop, moves on to the next
							// element; any other label propagates to an enclosing loop.
							if ((eLabel == null) || (eLabel.equals(label))) {
								// This was intended for us.  Continue.
							} else {
								// Re-throw it up the tree.
								throw e ;
							}
						} catch (BreakException e) {
							// An unlabeled break always ends the innermost loop, while a labeled
							// one ends only the loop with that label.
							String eLabel = e.getLabel() ;

							if (eLabel != null) {
								if (eLabel.equals(label)) {
									// Intended for us... break out of loop.
									return VoidExpression.VOID ;
								} else {
									// Not intended for us.  Rethrow.
									throw e ;
								}
							} else {
								return VoidExpression.VOID ;
							}
						}
					}
				} finally {
					env.removeContextFrame() ;
					if (enumer != null)
						enumer.dispose() ;
				}

				retVal = VoidExpression.VOID ;
			}

		}

		return retVal ;		
	}
	
	/**
	 * Single-name form. It uses the same frame, next/break and cleanup rules as the list form, but
	 * each element is bound whole, even when it is a list.
	 */
	private Expression evaluateSingleCase(Environment env, CalriraEnumeration enumer, Expression bodyExpression)
		throws EvaluationException {

		// Add a new context frame with our argument in it undefined.
		env.addContextFrame(new BasicContextFrame(),false) ;

		try {
			// Initialize symbol to undefined.
			SymbolDefinition specialVar = env.setSymbolDefinition(argNames[0], UndefExpression.UNDEF) ;
				
			// Execute once for each element
			Expression current ;
			for (current = enumer.getNext(env); current != null; current=enumer.getNext(env)) {

				specialVar.setValue(current) ;
	
				try {
					// Evaluate the body
					bodyExpression.evaluate(env) ;
				} catch (NextException e) {
					String eLabel = e.getLabel() ;
	
					if ((eLabel == null) || (eLabel.equals(label))) {
						// This was intended for us.  Continue.
					} else {
						// Re-throw it up the tree.
						throw e ;
					}
				} catch (BreakException e) {
					String eLabel = e.getLabel() ;
	
					if (eLabel != null) {
						if (eLabel.equals(label)) {
							// Intended for us... break out of loop.
							return VoidExpression.VOID ;
						} else {
							// Not intended for us.  Rethrow.
							throw e ;
						}
					} else {
						return VoidExpression.VOID ;
					}
				}
			}
		} finally {
			env.removeContextFrame() ;
			if (enumer != null)
				enumer.dispose() ;
		}
		return VoidExpression.VOID ;
	}
	

	///////////////  Public Methods Inherited from BasicExpression  ///////////////
	
	/**
	 *  This can raise side effects.
	 */
	public boolean isConstant() {
		return false ;
	}

	/**
	 *  A loop is only structurally equal to itself.
	 */
	public boolean structureEquals(Expression a, MatchingContext matchingContext,
								   Environment env, boolean matchAnyExpr) {
		return (this == a) ;
	}

	
	/**
	 *  Return a string describing the type of this expression.
	 */
	public String getExpressionType() {
		return TYPE ;
	}

}
