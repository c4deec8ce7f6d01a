package calrira.expr;

import calrira.symbolic.MatchingContext;
import calrira.text.CalriraExpressionSubstitution;

import org.apache.oro.text.regex.MatchResult;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternMatcherInput;
import org.apache.oro.text.regex.Perl5Matcher;
import org.apache.oro.text.regex.Substitution;
import org.apache.oro.text.regex.Util;

/**
 *  MatchExpression:
 *
 *  An expression that does regular expression handling functions on strings.
 */

public class MatchExpression extends NonTerminalExpression implements OperatorExpression {

	////////////////////  Private Variables  ////////////////////

	private Perl5Matcher m ;  // Access is synchronized on the matcher itself.

	//////////////////// Public Constants ////////////////////

	public static final String TYPE = "Match" ;

	////////////////////  Public Methods  ////////////////////

	/**
	 *  Create a new match expression that performs a match of the left
	 *  identifier against the right regular expression.
	 */
	public MatchExpression(Expression left, Expression right) {
		super(2) ;
		appendChild(left) ;
		appendChild(right) ;

		// One matcher per expression is shared by every evaluation and by its enumerations, so
		// every match on it locks it.
		m = new Perl5Matcher() ;
	}
	
	/////////////// BasicExpression methods ///////////////////

	/**
	 *  Evaluate the MatchExpression (obviously) and
	 *  return result or UNDEF on failure.
	 *
	 *  Has a matching method with different semantics (doOperation).
	 */
	public Expression evaluate(Environment env)
		throws EvaluationException {

		Expression left = getChild(0) ;

		// The string value is matched, but the unevaluated left expression is kept so a
		// substitution can assign back to it.
		Expression leftEval = left.evaluate(env) ;

		if (!(leftEval instanceof StringExpression)) {
			throw new InvalidArgumentException("MatchExpression: left must be string.  Expression was " +
											   env.format(leftEval),
											   this) ;
		}

		String leftVal = ((StringExpression)leftEval).getString() ;

		Expression retVal = doOperation(left, leftVal, env) ;

		// A failed match becomes UNDEF here, while doOperation itself returns null.
		return (retVal == null) ? UndefExpression.UNDEF : retVal ;
	}

	/**
	 *  Return (in an expression) the result of the match (null on failure).
	 */
	public Expression doOperation(Expression left, String leftVal, Environment env)
		throws EvaluationException {

		Expression retVal = null ;
		
		Expression right = getChild(1) ;

		Expression rightEval = right.evaluate(env) ;

		if (rightEval instanceof RegexpExpression) {
			RegexpExpression rightRegexp = (RegexpExpression) rightEval ;

			// A multiple-match pattern returns a lazy enumeration over all matches instead of
			// matching now.
			if (rightRegexp.isMultiple()) {
				retVal = new MatchEnumeration(leftVal, rightRegexp) ;
			} else {
				retVal = doMatch(rightRegexp.getPattern(),
								new PatternMatcherInput(leftVal), env) ;
			}

		} else if (rightEval instanceof SubstitutionExpression) {

			String result = doSubstitution((SubstitutionExpression) rightEval, leftVal, env) ;
			// The test below compares references, so assignment depends on Util.substitute
			// returning a different String object, not on the text differing.
			retVal = new BasicStringExpression(result) ;

			// Assign back only if the substitution produced a new string
			// and the left side is assignable.
			if ((result != leftVal) && (left instanceof AssignableExpression)) {
				// Perform assignment.
				((AssignableExpression) left).assign(retVal, env) ;
			}
		} else {

			throw new InvalidArgumentException("MatchExpression: right must pattern match or substitution... type is " +
					env.format(rightEval),
					this) ;
		}

		return retVal ;
	}
	

	/**
	 *  Perform one match against the input and return the matched groups
	 *  (null if no match).
	 */
	private Expression doMatch(Pattern pat, PatternMatcherInput pInput, Environment env)
		throws EvaluationException {

		MatchResult match ;
		BasicListExpression matches = null ;
		
		// The matcher holds match state between contains and getMatch, so both run under the same
		// lock.
		synchronized(m) { 
			match = (m.contains(pInput, pat)) ? m.getMatch() : null ;
		}


		if (match != null) {
			// Found a match.  Count matches.
			int numGroups = match.groups() ;

			// Group 0 is the whole match and is dropped. A pattern with two capture groups gives
			// groups()=3 and a two-element list.
			matches = new BasicListExpression(numGroups-1) ;

			// Start at group 1... we don't need the whole expression group.
			for (int i=1; i<numGroups; i++) {
				// Groups that took no part in the match yield UNDEF, so positions stay aligned
				// with the pattern's groups.
				if (match.group(i) == null) {
					// If no match, append UNDEF
					matches.appendChild(UndefExpression.UNDEF) ;
				} else {
					matches.appendChild(new BasicStringExpression(match.group(i))) ;
				}
			}
		}


		return matches ;
	}

	/**
	 *  Run the actual substitution.
	 */
	private String doSubstitution(SubstitutionExpression sExpr, String leftVal, Environment env)
		throws EvaluationException {

		// A function-based substitution needs the current environment before Util.substitute runs
		// it.
		Substitution subs = sExpr.getSubstitution() ;

		// Handle case with Calrira function substitution.
		if (subs instanceof CalriraExpressionSubstitution) {
			((CalriraExpressionSubstitution)subs).setEnvironment(env) ;
		}

		String retVal ;
		synchronized(m) {
			retVal = Util.substitute(m,
									sExpr.getPattern(),
									subs,
									leftVal,
									sExpr.getNumSubs()) ;
		}

		return retVal ;
	}


	//////////////// BasicExpression Methods ////////////////////

	/**
	 *  This may raise side effects.
	 */
	public boolean isConstant() {
		return false ;
	}

	/**
	 *  Compare two object to see if they are semantically equivalent.
	 */
	public boolean structureEquals(Expression a, MatchingContext matchingContext,
								   Environment env, boolean matchAnyExpr) {
		return ((this == a)
				? true 
				: ((a instanceof MatchExpression)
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


	///////////////  OperatorExpression Methods ///////////////////////

	public String getSymbol() {
		return " =~ " ;
	}

	public int getPrecedence() {
		return PREC_MATCH ;
	}
	
	public int getAssociativity() {
		return ASSOC_LEFT ;
	}
	

	////////////////// Internal class to enumerate a list of all matches /////////////

	private class MatchEnumeration extends NonTerminalExpression implements CalriraEnumeration, EnumeratingExpression {

		////////////////  Private variables ///////////////
		
		private Pattern pattern ;
		/**
		 * The input keeps its position between calls, so each doMatch resumes after the previous
		 * match.
		 */
		private PatternMatcherInput input ;

		// Once we have enumerated, simply return where we left off.
		private BasicListExpression retVal ;

		//////////////////// Public Constants ////////////////////

		public static final String TYPE = "MatchEnumeration" ;

		////////////////////  Public Methods  ////////////////////

		/**
		 *  Create an enumeration that returns ListExpressions of
		 *  the match results for each pattern.
		 */
		private MatchEnumeration(String leftVal, RegexpExpression rightRegexp)
			throws EvaluationException {
			super(0) ;

			pattern = rightRegexp.getPattern() ;

			input = new PatternMatcherInput(leftVal) ;

			// Null means no enumeration has started. Once set, the list accumulates every match
			// produced so far.
			retVal = null ;

		}

		/////////////// BasicExpression methods ///////////////////

		/**
		 *  Evaluate this expression and return list of all matches.
		 */
		public Expression evaluate(Environment env)
			throws EvaluationException {

			BasicListExpression local ;

			// If we've already evaluated, return retval.
			if (retVal != null) {
				local = retVal ;
			} else {
				// Otherwise, grind through the enumeration.
				retVal = new BasicListExpression(0) ;

				// All work is done in getNext.
				while (getNext(env) != null) {
				}

				// After the loop, retVal holds every match in order.
				local = retVal ;
			}

			return local ;
		}

		//////////////// BasicExpression Methods ////////////////////

		/**
		 *  This may raise side effects.
		 */
		public boolean isConstant() {
			return false ;
		}

		/**
		 *  Compare two object to see if they are semantically equivalent.
		 */
		public boolean structureEquals(Expression a, MatchingContext matchingContext,
									   Environment env, boolean matchAnyExpr) {
			return ((this == a)
					? true 
					: ((a instanceof MatchEnumeration)
					   ? childrenEqual(a, matchingContext, env, matchAnyExpr)
					   : false
						)
					) ;
		}
	

		////////////////////  Dual-use methods  ////////////////////

		/**
		 *  Get an enumeration for this ListExpression.
		 */
		public CalriraEnumeration getEnumeration(Environment env)
			throws EvaluationException {

			CalriraEnumeration retVal = this ;

			// The first request hands out this object and starts collecting. Later requests
			// enumerate the collected list instead.
			if (this.retVal != null) {
				// If the array already exists due to an evaluate() call
				// (or an enumeration has been partially run then called),
				// have it return an enumeration over that list instead.
				retVal = this.retVal.getEnumeration(env) ;
			} else {
				// On the other hand, if we haven't been run up front, use the
				// enumeration and start producing the list as we go.
				retVal = this ;
				this.retVal = new BasicListExpression(0) ;
			}

			return retVal ;
		}


		/////////////// CalriraEnumeration methods ///////////////

		/**
		 *  Get the next element in the enumeration, or null if there are no more.
		 */
		public Expression getNext(Environment env)
			throws EvaluationException {

			// Precondition: retVal must already be set by evaluate or getEnumeration, since each
			// match is appended to it.
			Expression nextVal = doMatch(pattern, input, env) ;
			
			// Each match is recorded so a later evaluate or getEnumeration can reuse it.
			if (nextVal != null)
				retVal.appendChild(nextVal) ;

			return nextVal ;
		}

		/**
		 *  Free any resources used to do our enumeration from the list.
		 */
		public void dispose() {

			// Matches already collected in retVal stay available after disposal.
			input = null ;
			pattern = null ;
		}

		///////////////  Public Methods Inherited from BasicExpression  ///////////////

		/**
		 *  Return a string describing the type of this expression.
		 */
		public String getExpressionType() {
			return TYPE ;
		}

	} // End of class MatchEnumeration
}
