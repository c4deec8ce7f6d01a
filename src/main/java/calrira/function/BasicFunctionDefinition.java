package calrira.function;

import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.InvalidChildException;
import calrira.expr.ListExpression;

/**
 * This is the definition for a descriptor.
 * When Calrira source code requests the execution of a function, the function
 * source finds an instance of this class (or whatever other class it uses)
 * and executes it.
 *
 */
public class BasicFunctionDefinition extends AbstractFunctionDefinition {

	/**
	 *	This stores the actual expression to evaluate when this function is called.
	 */
	private Expression body;

	/**
	 * Construct a new BasicFunctionDefinition from a <code>ListExpression</code> containing
	 * arguments declarations from parsed source code and an Expression that is the body of
	 * the function.
	 *
	 * @param	funcArgs		The list of arguments to the function.  The elements of this should be
	 *                      SymbolExpressions (for names of arguments) or AssignmentExpressions
	 *                      (for optional arguments).
	 *
	 * @param   body			The expression that is the body for the expression.
	 */
	public BasicFunctionDefinition(ListExpression funcArgs, Expression body) {
		// Functions defined in source are never marked deterministic, so they are not treated as
		// memoizable.
		super(funcArgs, false);

		this.body = body;
	}

	/**
	 * Construct a new BasicFunctionDefinition from the given signature and body
	 *
	 * @param	signature   The signature, i.e., the arguments and their types and formats
	 *                      for the Function.
	 *
	 * @param   body		The expression that is the body for the expression.
	 */
	public BasicFunctionDefinition(FunctionSignature signature, Expression body) {
		// Only the signature's argument list is used.
		this(signature.getArgumentList(), body);
	}

	////////////////////////////  Evaluation of the function itself  ////////////////////////

	/**
	 * Performs the evaluation of the function, assuming that the arguments have
	 * already been evaluated if possible and are passed in contained within a <code>ListExpression</code>.
	 *
	 * The environment at the time of evaluation should contain all necessary variable
	 * bindings for the function body.
	 *
	 * @param	env   The environment in which to evaluate this function, which should include
	 *                all parameter bindings for the function.
	 *
	 * @param	arguments   A <code>ListExpression</code> containing the arguments <code>Expressions</code>
	 *                      to pass to this function.  They are not used directly here, since the
	 *                      body reads the arguments from the bindings in the environment.
	 *
	 * @return	The result of evaluating the function body.
	 */
	public Expression doEvaluation(Environment env, Expression arguments) throws EvaluationException {
		// The arguments parameter is ignored. The body reads its parameters from the context frame
		// the function manager pushes before calling, and a return from the body is caught by that
		// caller.
		return body.evaluate(env);
	}


	////////////////////////////  Implementation of the Expression interface ////////////////////////

	/**
	 * @return  The number of children this expression has.
	 */
	public int getChildCount() {
		// The inherited argument list stays child 0 and the body becomes child 1.
		return super.getChildCount()+1;
	}

	/**
	 * @param	pos		The child to return.  Childs are numbered from 0, the first child, to
	 *                  getChildCount()-1, the last child.
	 */
	public Expression getChild(int pos) throws InvalidChildException {
		switch (pos) {
			case 0  : return super.getChild(0);
			case 1  : return body;
			default : throw new InvalidChildException("BasicFunctionDefinition: requested invalid child " + pos + " of a function with children index 0 to 1.", this);
		}
	}
}
