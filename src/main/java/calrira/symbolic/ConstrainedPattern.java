package calrira.symbolic;

import calrira.expr.Constraint;
import calrira.expr.Environment;
import calrira.expr.Expression;
import calrira.expr.SelfDisplayingExpression;
import calrira.expr.TerminalExpression;
import calrira.expr.UnknownConstraintException;
import calrira.format.FormatOptions;

import java.util.Vector;

/**
 *  An expression pattern that can be matched to, though it will have constraints
 *  on what it can match.
 */
public class ConstrainedPattern extends TerminalExpression implements ExpressionPattern, SelfDisplayingExpression {

	public final static String TYPE = "ConstrainedPattern";

	/** A list of constraints that this pattern has to meet. */
	private Vector<Constraint> constraints = null;
	private volatile boolean constraintsInitialized = false;

	/** The name of the pattern that has to be matched. */
	private String name;

	/** The names of constraints that will be applied to matches. */
	private Vector<String> constraintNames;

	/** Construct a pattern.
		@param name The name of the pattern.  If this is null or empty, the
		pattern is anonymous.
		@param constraintNames The names of the constraints that a matched
		expression has to meet.
	*/
	public ConstrainedPattern(String name, Vector<String> constraintNames) {
		// An empty name is stored as null, making the pattern anonymous. Anonymous patterns never
		// match other patterns by name.
		if ((name != null) && (name.length() > 0))
			this.name = name;
		else
			this.name = null;

		this.constraintNames = constraintNames;
	}

	public String getName() { return name; }


	public int getSpecificity() {
		// All constrained patterns report the same fixed specificity.
		return ExpressionPattern.SPECIFICITY_CONSTRAINED_PATTERN;
	}

	/** Patterns are not expected to be evaluated; this reports it and
		returns the pattern itself.
	*/
	public Expression evaluate(Environment env) {
		// Reported through the environment's output, unlike rule evaluation, which uses stderr.
		env.outputln("Unexpected eval of ConstrainedPattern.");
		return this;
	}
	
	public boolean isConstant() {  return false; }


	/** Return true if this object is equal to or structurally equal to the
		 second argument.  This is the essential magic for variable replacement,
		 and should be used instead of isEqual or equals.  This uses the current matching
		 context to determine if there is any reason to believe that these objects
		 aren't equal. */
	public boolean structureEquals (Expression b, MatchingContext context, Environment env, boolean requireCanonical) {

		// Bail out early if we have an exact same object..
		if (this == b)
			return true;

		// If we are naming the expression (not anonymous) and the other is a
		// ConstrainedPattern with the same name, they match.
		if ((name != null) && (b instanceof ConstrainedPattern) && (name.equals(((ConstrainedPattern)b).getName())))
			return true;

		// A named pattern that is already bound matches only something structurally equal to its
		// binding. The binding is then checked against the constraints again.
		if (name != null) {
			Expression var = context.getVariable(name);

			if (var != null) {
				// b is the receiver, so b's own structureEquals rules decide the comparison.
				boolean val = b.structureEquals(var, context, env, requireCanonical);
				if (val) {
					// Double check against constraints.
					return meetsConstraints(var, env);
				}

				return false;
			}
		}

		// We didn't have the variable set yet.  See if it meets the constraints, and set it in that case.
		if (meetsConstraints(b, env))
			context.setVariable(name, b);
		else
			return false;

		// Reached only when b met every constraint and was bound in the context.
		return true;
	}

	/** Returns true if the specified expression meets the constraints of this
		pattern. */
	private boolean meetsConstraints(Expression expr, Environment env) {
		// If the constraints haven't yet been initialized, initialize them.
		if (!constraintsInitialized) {
			try {
				initializeConstraints(env);
			} catch (UnknownConstraintException uce) {
				System.out.println("ConstrainedPattern:  Unknown constraint:\n  " + uce);
				return false;
			}
		}

		// The constraint list is built once, on first use, from the environment passed then. Later
		// environments do not rebuild it.
		int numConstraints = constraints.size();
		for (int i = 0; i < numConstraints; i++) {
			Constraint constraint = constraints.elementAt(i);

			if (!constraint.meetsConstraint(expr))
				return false;
		}
		return true;
	}


	public String getExpressionType() { return TYPE; }

	/** Return a string describing this expression. */
	public String toString(Environment env, int precedenceLevel, FormatOptions options) {
		// The constraint names are not part of the text form.
		return (name == null) ? "PATTERN:" : "CONSTRAINED:_" + name;
	}

	/**
	 * The second check inside the lock keeps two threads from both creating the list. The flag is
	 * set only after the list is assigned.
	 */
	private void initializeConstraints(Environment env) throws UnknownConstraintException {
		if (constraintsInitialized)  return;

		synchronized(this) {
			if (constraintsInitialized)  return;
	
			// If this object hasn't yet been initialized, initialize it.
			constraints = env.getConstraintFactory().createConstraints(constraintNames);
			constraintsInitialized = true;
		}
	}
}
