package calrira.expr;

import calrira.symbolic.MatchingContext;

/**
 *  Wrapper class for built-in Java boolean type (gives us identity).
 *  Also allows us to restrict assignment and things.
 *  There are exactly two of these, so we're saving a
 *  lot of garbage collections by using singletons.
 */

public class CalriraBoolean extends TerminalExpression
	implements BooleanExpression, HashingExpression {
	
	////////////////////  Private Variables  ////////////////////

	// Value of this expression.  Only allow true or false.
	private boolean boolVal ;

	// Hashcode
	private int hashcode ;

	
	//////////////////// Public Constants ////////////////////

	public static final String TYPE = "Boolean" ;

	////////////////////  Public Methods  ////////////////////

	/**
	 *  Singleton instances of true and false.
	 */
	public final static CalriraBoolean TRUE  = new CalriraBoolean(true,-1) ;
	/**
	 * Hash codes are fixed at -1 for true and 0 for false. Identity equals stays consistent
	 * because the private constructor allows only these two instances.
	 */
	public final static CalriraBoolean FALSE = new CalriraBoolean(false, 0) ;
	
	/**
	 *  We don't readily allow construction.  Call this.
	 */
	private CalriraBoolean(boolean b, int hash) {
		boolVal = b ;
		hashcode = hash ;
	}

	////////////////////  Semi-Public Methods  ////////////////////
	
	/**
	 *  Return the singleton for the given value.
	 */
	public static CalriraBoolean create(boolean b) {
		// create and construct are equivalent. Both always return one of the two singletons, so
		// callers may compare results with ==.
		return (b ? TRUE : FALSE) ;
	}

	/**
	 *  Return the singleton for the given value.
	 */
	public static CalriraBoolean construct(boolean b) {
		return (b ? TRUE : FALSE) ;
	}


	//////////////////// BooleanExpression Methods ////////////////////

	/**
	 *  Get the value of this boolean.
	 */
	public boolean getBoolean() {
		return boolVal ;
	}

	//////////////////// BasicExpression Methods ////////////////////

	/**
	 *  This class is never ever ever ever assigned and therefore never ever ever ever
	 *  changes once it is created.  Because of this, it can be considered a constant.
	 */
	public boolean isConstant() {
		return true ;
	}

	/**
	 *  Simply return this.
	 */
	public Expression evaluate(Environment env)
		throws EvaluationException {
		return this ;
	}

	/**
	 *  Compare two object to see if they are semantically equivalent.
	 */
	public boolean structureEquals(Expression a, MatchingContext matchingContext,
								   Environment env, boolean matchAnyExpr) {
		// Matches any BooleanExpression with the same value, not only these singletons, unlike
		// equals, which compares identity.
		return ( (a instanceof BooleanExpression)
				 && (((BooleanExpression) a).getBoolean() == boolVal) ) ;
	}
	
	/**
	 *  Return a string describing the type of this expression.
	 */
	public String getExpressionType() {
		return TYPE ;
	}

	///////////////////// HashingExpression methods //////////////////////

	/**
	 *  Since this is a singleton object, identity works just fine.
	 */
	public int hashCode() {
		return hashcode ;
	}
	
	public boolean equals(Object o) {
		return (this == o) ;
	}
	
	// Marker method showing that hashCode and equals are overridden.
	public void iHaveOverriddenHashCodeAndEqualsDummyMethod() {}
}
