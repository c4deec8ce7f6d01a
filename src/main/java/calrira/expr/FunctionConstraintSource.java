package calrira.expr;

import calrira.function.FunctionDefinition;
import calrira.function.RequiresArgumentsException;
import calrira.units.Source;

import java.util.Enumeration;

/**
 *  A FunctionConstraintSource defines a set of constraints that works by calling a function.
 */

// TODO:  Cache the functions in the constructor (or more correctly, the first time
// they're requested) so that we don't have to look in the function hash table every time.
public class FunctionConstraintSource implements Source<Constraint> {

	/**
	 * Held for the source's lifetime, and every lookup and constraint call runs against this
	 * environment.
	 */
	Environment env ;

	/**
	 *  Construct a function constraint source that uses the given environment.
	 */
	public FunctionConstraintSource(Environment env) {
		this.env = env ;
	}

	public String getName() {
		return "FunctionConstraintSource" ;
	}

	/**
	 * Names cannot be listed here, so callers get null rather than an empty enumeration.
	 */
	public Enumeration<String> getNames() {
		return null ;
	}

	/**
	 *  Return the named functional constraint (or null if none) by looking
	 *  up the one-argument function with the given name and creating a
	 *  FunctionConstraint object.
	 */
	public Constraint get(String name) {
		// Only a one-argument best match is looked up. A RequiresArgumentsException is logged and
		// treated as no match, which returns null.
		FunctionConstraint retVal = null ;

		FunctionDefinition fd = null ;
		try {
			fd = env.getFunctionManager().getBestMatch(name,1,null);
		} catch (RequiresArgumentsException e) {
			System.out.println("FunctionConstraintSource.get(String): got RequiresArgumentException when asking for " + name) ;
		}

		if (fd != null)
			retVal = new FunctionConstraint(name, fd) ;

		return retVal ;
	}


	//////////////////////  Function constraint class  //////////////////////

	/**
	 *  A constraint that calls a function for its constraint behavior.
	 */
	// TODO:  Cache the results to rule out side effects.
	public class FunctionConstraint implements Constraint {

		private String name ;
		private FunctionDefinition definition ;

		private FunctionConstraint(String name, FunctionDefinition definition) {
			this.name = name ;
			this.definition = definition ;
		}

		/** 
		 *  Evaluate this function and return true only if it returned
		 *  a BooleanExpression with value true.
		 *  Exceptions with the function will be swallowed and
		 *  behave as if the function returned false.
		 */
		public boolean meetsConstraint(Expression expr) {

			BasicListExpression args = new BasicListExpression(1) ;
			args.appendChild(expr) ;

			boolean retVal = false ;
			try {
				Expression result = env.getFunctionManager().execute(definition,env,args,true,null,true) ;

				// A non-boolean result, or any evaluation failure, counts as not meeting the
				// constraint.
				retVal = (result instanceof BooleanExpression ? ((BooleanExpression)result).getBoolean() : false) ;
			} catch (EvaluationException e) {
				// If there was a problem, just return false
				retVal = false ;
			}

			return retVal ;
		}

		/** 
		 *  Evaluate this function and throw a ConstraintException if it
		 *  returned false or could not be evaluated.
		 */
		public void checkConstraint(Expression expr)
			throws ConstraintException {

			BasicListExpression args = new BasicListExpression(1) ;
			args.appendChild(expr) ;

			try {
				Expression result = env.getFunctionManager().execute(definition,env,args,true,null,true) ;

				// If the expression is a boolean, return its value.  Otherwise, just return gracefully
				// without raising an exception.
				if (result instanceof BooleanExpression) {
					// A non-boolean result passes silently here, unlike meetsConstraint, where it
					// counts as false.
					if (!(((BooleanExpression)result).getBoolean())) {
						throw new ConstraintException("Constraint not met: function " + name + "[" + env.format(expr) +"] returned false.",expr) ;
					}
				}

			} catch (ConstraintException e) {
				// Caught first so a failed-constraint report keeps its own message instead of the
				// generic one below.
				throw e ;
			} catch (EvaluationException e) {
				// If there was a problem, report it as a failed constraint
				throw new ConstraintException("FunctionConstraintSource: Tried to call " + name + "[" + env.format(expr) + "] but it didn't work.\n  " + e,expr) ;
			}
		}

		public String getDescription() {
			return "Unit must have dimensions of " + name ;
		}

	}
	//////////////////////  End function constraint class  //////////////////////
}
