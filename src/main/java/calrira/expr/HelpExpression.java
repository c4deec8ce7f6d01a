package calrira.expr;

import calrira.function.FunctionDescriptor;
import calrira.function.Join;
import calrira.symbolic.MatchingContext;

import java.util.Enumeration;

/**
 *  An expression that lists all symbols or unit names containing the 
 *  given parameter, or null if none.
 */

public class HelpExpression extends CachingExpression {

	//////////////////// Public Constants ////////////////////

	public static final String TYPE = "Help" ;

	////////////////////  Private Variables  ////////////////////

	boolean verbose ;

	////////////////////  Public Methods  ////////////////////


	public HelpExpression(SymbolExpression name, boolean verbose) {
		super(1) ;
		appendChild(name) ;
		this.verbose = verbose ;
	}
	
	////////////////////  Semi-Public Methods  ////////////////////


	/**
	 *  Return a list of symbol names that contain this (or null if none).
	 */
	public Expression listSymbolsContaining(String seek, Environment env) {

		// Both sides are lowercased, so the search ignores case.
		seek = seek.toLowerCase() ;

		int length = seek.length() ;

		BasicListExpression matches = null ;
		Expression retVal = null ;

		Enumeration<String> names = env.getUnitManager().getNames() ;

		while (names.hasMoreElements()) {
			String name = names.nextElement() ;
			// A name shorter than the search text cannot contain it, so the length test only skips
			// the substring search.
			if ( (length <= name.length())
				 && (name.toLowerCase().indexOf(seek) != -1) ) {

				// The list is created lazily, so no unit matches leaves the result null, which
				// doOperation turns into "No matches found."
				if (retVal == null) {
					matches = new BasicListExpression(1) ;
					retVal = matches ;
				}

				// Verbose mode shows each unit with its formatted value.
				if (verbose) {
					// TODO:  Optimize
					matches.appendChild(new BasicStringExpression(name + " = " + env.format(BasicUnitExpression.construct(env.getUnitManager().getUnit(name))))) ;
				} else {
					matches.appendChild(new BasicStringExpression(name)) ;
				}
			}
		}

		// TODO:  Make this path-default based
		if (retVal != null) {
			try {

				// Units and functions are sorted separately, so in the combined result every unit
				// comes before every function.
				ArrayUtils.lexicalSort(matches, env) ;

			} catch (EvaluationException e) {
				System.err.println("HelpExpression:  error in sorting:\n  " + e) ;
			}

		}

		BasicListExpression fMatches = null ;

		Enumeration<FunctionDescriptor> descriptors = env.getFunctionManager().getFunctionDescriptors() ;

		while (descriptors.hasMoreElements()) {
			FunctionDescriptor fd = descriptors.nextElement() ;
			String name = fd.getName() ;

			if ( (name.toLowerCase().indexOf(seek) != -1) ) {

				if (fMatches == null) {
					fMatches = new BasicListExpression(1) ;
				}

				if (verbose) {
					// TODO:  Optimize
					fMatches.appendChild(new BasicStringExpression(env.format(fd))) ;
				} else {
					// Non-verbose mode stores the descriptor itself rather than its name.
					fMatches.appendChild(fd) ;
				}
			}
		}

		// TODO:  Make this path-default based
		if (fMatches != null) {
			try {

				ArrayUtils.lexicalSort(fMatches, env) ;

			} catch (EvaluationException e) {
				System.err.println("HelpExpression:  error in sorting:\n  " + e) ;
			}

		}

		// The result is null only when neither units nor functions matched.
		if (retVal == null) {
			retVal = fMatches ;
		} else {
			if (fMatches != null) {
				try {
					ArrayUtils.appendAll(matches, fMatches, env) ;
				} catch (CannotAssignException e) {
					System.err.println("HelpExpression: cannot assign:\n  " + e);
				}
			}
		}


		if (verbose) {
			try {
				if (retVal == null) {
					retVal = null ;
				} else {
					// Verbose output becomes one string with one entry per line; a join failure
					// yields UNDEF instead of an exception.
					retVal = new BasicStringExpression(Join.join(retVal,"\n",env)) ;
				}
			} catch (InvalidArgumentException e) {
				System.err.println("Unexpected error in help operator:\n  " + e) ;
				retVal = UndefExpression.UNDEF ;
			} catch (InvalidChildException e) {
				System.err.println("Unexpected child error in help operator:\n  " + e) ;
				retVal = UndefExpression.UNDEF ;
			} catch (EvaluationException e) {
				System.err.println("Unexpected evaluation exception in help operator:\n  " + e) ;
				retVal = UndefExpression.UNDEF ;
			}
		}


		
		return retVal ;
	}

	/**
	 *  Do the actual operation
	 */
	protected Expression doOperation(Environment env)
		throws EvaluationException {

		// Get the symbol name we're supposed to match.
		Expression symbolExpr = getChild(0) ;			

		// Help needs a bare identifier, and its name, not its value, is the search text.
		if (!(symbolExpr instanceof SymbolExpression)) {
			throw new InvalidArgumentException("Help expression requires identifier.",
											   symbolExpr) ;
		}

		String name = ((SymbolExpression) symbolExpr).getName() ;

		Expression matches = listSymbolsContaining(name, env) ;

		// A null search result becomes a readable message rather than an empty result.
		return (matches == null) ? new BasicStringExpression("No matches found.") : matches ;
	}

	///////////////  Public Methods Inherited from BasicExpression  ///////////////
	
	/**
	 *  Compare two object to see if they are semantically equivalent.
	 */
	public boolean structureEquals(Expression a, MatchingContext matchingContext,
								   Environment env, boolean matchAnyExpr) {
		return ((this == a)
				? true 
				: ((a instanceof HelpExpression)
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
