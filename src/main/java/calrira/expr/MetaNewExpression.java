package calrira.expr;

import calrira.object.MetaclassObject;
import calrira.object.NoSuchObjectException;
import calrira.symbolic.MatchingContext;

/**
 *  MetaNewExpression:  
 *
 *  Returns an object of the given type (a string with class name).
 *
 *  This can evaluate either the type as a String -- which will
 *  result in searching for a class with the given name --
 *  or a Calrira class, which will result in creating an
 *  instance directly from the given class
 *  (which might be defined in Calrira).
 */

public class MetaNewExpression extends NonTerminalExpression {

	//////////////////// Public Constants ////////////////////

	public static final String TYPE = "new" ;

	////////////////////  Public Methods  ////////////////////

	/**
	 *  Evaluate a string and find a Java (or perhaps a pure Calrira?) object that matches.
	 */
	public MetaNewExpression(Expression typeExpr) {
		// The one-child form has no argument list, so evaluate passes null arguments.
		super(1) ;
		appendChild(typeExpr) ;
	}
	
	public MetaNewExpression(Expression typeExpr, ListExpression argsExpr) {
		super(2) ;

		appendChild(typeExpr) ;
		appendChild(argsExpr) ;
	}
	
	/////////////// BasicExpression methods ///////////////////

	/**
	 *  Construction may have side effects, so this is never constant.
	 */
	public boolean isConstant() {
		return false ;
	}

	/**
	 *  Find the right thinggummy bob to get the desired value.
	 */
	public Expression evaluate(Environment env)
		throws EvaluationException {

		Expression retVal = null ;

		Expression firstEval = getChild(0).evaluate(env) ;

		Expression secondEval = null ;
		// Arguments are evaluated once, before either construction path, even if neither path
		// accepts the type.
		if (getChildCount() >= 2) {
			Expression secondChild = getChild(1) ;
			secondEval = secondChild.evaluate(env) ;
		}

		// A string names a class for the object manager, while a metaclass object builds an
		// instance of its own Calrira class directly.
		if (firstEval instanceof StringExpression) {
			retVal = env.getObjectManager().construct(((StringExpression)firstEval).getString(), secondEval, env) ;
		} else if (firstEval instanceof MetaclassObject) {
			calrira.object.CalriraClass cls = ((MetaclassObject)firstEval).getCalriraClass() ;

			retVal = cls.createInstance((ListExpression)secondEval, env) ;
		}

		// Any other type, or a construction that returns null, ends in NoSuchObjectException
		// naming the type and arguments.
		if (retVal == null) {
			StringBuffer buf = new StringBuffer("Could not construct: " + env.format(firstEval)) ;
			// Arguments are appended right after the type text, with no separator.
			if (secondEval != null)
				buf.append(env.format(secondEval)) ;

			throw new NoSuchObjectException(new String(buf),this) ;
		}

		return retVal ;
	}


	//////////////// BasicExpression Methods ////////////////////

	/**
	 *  Compare two object to see if they are semantically equivalent.
	 */
	public boolean structureEquals(Expression a, MatchingContext matchingContext,
								   Environment env, boolean matchAnyExpr) {
		return ((this == a)
				? true 
				: ((a instanceof MetaNewExpression)
				   ? childrenEqual(a, matchingContext, env, matchAnyExpr)
				   : false
					)
				) ;
	}
		
	/**
	 *  Return a string describing the type of this expression.
	 */
	public String getExpressionType() {
		return TYPE ;
	}

}
