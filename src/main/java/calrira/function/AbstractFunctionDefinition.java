package calrira.function;

import calrira.expr.AssignmentExpression;
import calrira.expr.BasicListExpression;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.EvaluationNumericException;
import calrira.expr.Expression;
import calrira.expr.InvalidChildException;
import calrira.expr.ListExpression;
import calrira.expr.SymbolExpression;
import calrira.expr.VariableDeclarationExpression;
import calrira.java.ClassUtils;
import calrira.numeric.NumericException;
import calrira.symbolic.MatchingContext;

import java.lang.reflect.Method;

/**
 * This is the abstract definition for a function.  Each specific function implementation
 * implements this.
 *
 */
public abstract class AbstractFunctionDefinition implements FunctionDefinition {

	//	A FunctionArgument representing a non-specific arguments
	//	value.  i.e. one with no name or constraints placed on its value
	private final static BasicFunctionArgument dummyArg =
		new BasicFunctionArgument();

	/**
	 *	This refuses to evaluate any expressions.  Instead, it assumes that the expressions
	 *  passed to it are already evaluated values.
	 */
	public abstract Expression doEvaluation(Environment env, Expression arguments)
		throws EvaluationException, NumericException;

	/**
	 *  The arguments for this function.
	 */
	private BasicFunctionArgument [] args;

	/**
	 *  This ListExpression gives the arguments for this function, which is made
	 *  up of BasicFunctionArguments.
	 */
	private BasicListExpression argumentsExpression = null;

	/**
	 *	If a function has no side effects and always returns the same value for the same
	 *  object (if any) or arguments, the caller of this function can over-ride this value
	 *  and declare that the function is deterministic (so it can be memoized, etc.)
	 */
	private boolean isDeterministic;

	/**
	 *  The canonical string representing the *type* (not value) of the data this
	 *  function returns.
	 */
	private String returnTypeString;

	/**
	 *  Set to true if any of the arguments of the function have *names* (i.e.,
	 *  if it accesses the arguments by name,) since these will need to be put into
	 *  a special stack frame.
	 */
	private boolean hasNamed;

	/**
	 * Construct a new FunctionDefinition with a given number of arguments.
	 *
	 * @param	numArgs		The number of arguments of the function.
	 *
	 * @param	isDeterministic  If set to true, the caller is declaring that this function
	 *                           has no side effects and always returns the same result when
	 *                           used with the same objects or arguments.  This allows the
	 *                           interpreter to do certain optimizations.
	 */
	public AbstractFunctionDefinition(int numArgs, boolean isDeterministic) {
		// Every slot starts as the one shared unnamed, unconstrained argument. hasNamed stays
		// false, so calls to such a function never get a context frame for binding names.
		args = new BasicFunctionArgument[numArgs];
		this.isDeterministic = isDeterministic;
		returnTypeString = null;
		hasNamed = false;

		// Set all arguments to dummy arguments at the beginning.  If the function changes
		// them later, they'll be changed.
		for (int i=0; i<numArgs; i++)
			args[i] = dummyArg;

		// This is built only after args is filled, because the list holds the same argument
		// objects as the array.
		makeArgumentsExpression();
	}

	/**
	 * Construct a new FunctionDefinition from a <code>ListExpression</code> containing
	 * arguments declarations from parsed source code.
	 *
	 * @param	args		The list of arguments to the function.  The elements of this should be
	 *                      SymbolExpressions (for names of arguments) or AssignmentExpressions
	 *                      (for optional arguments).
	 *
	 * @param	isDeterministic  If set to true, the caller is declaring that this function
	 *                           has no side effects and always returns the same result when
	 *                           used with the same objects or arguments.  This allows the
	 *                           interpreter to do certain optimizations.
	 */
	public AbstractFunctionDefinition(ListExpression args, boolean isDeterministic) {
		int len = args.getChildCount();
		this.args = new BasicFunctionArgument[len];
		this.isDeterministic = isDeterministic;
		returnTypeString = null;
		// Every argument form accepted here carries a name, so any non-empty list means calls must
		// bind their arguments by name in their own frame.
		hasNamed = (len > 0);
		try {
			for (int i=0; i<len; i++) {
				Expression child = args.getChild(i);
				if (child instanceof SymbolExpression) {
					// Then it must be a declaration of a regular argument.
					BasicFunctionArgument funcArg = new BasicFunctionArgument(((SymbolExpression)child).getName());
					this.args[i] = funcArg;
				} else if (child instanceof AssignmentExpression) {
					// Child 0 is taken as the name symbol and child 1 as the default. The default
					// stays an unevaluated expression and is evaluated anew on each call that
					// omits the argument.
					BasicFunctionArgument funcArg = new BasicFunctionArgument(((SymbolExpression)child.getChild(0)).getName(), null, child.getChild(1));
					this.args[i] = funcArg;
				} else if (child instanceof VariableDeclarationExpression) {
					VariableDeclarationExpression varDec = (VariableDeclarationExpression) child;
					// The declaration's initial value, when present, is its child 0 and becomes
					// the default. Its constraints are checked when the argument is bound at call
					// time.
					Expression defVal = varDec.hasInitialValue() ? varDec.getChild(0) : null;
					BasicFunctionArgument funcArg = new BasicFunctionArgument(varDec.getName(), varDec.getConstraints(), defVal);
					this.args[i] = funcArg;
				}
			}
		} catch (InvalidChildException ice) {
			System.out.println("BasicFunctionDefinition: bad child");
		}
		makeArgumentsExpression();
	}

	/**
	 * Construct a new FunctionDefinition from a <code>Method</code> containing the
	 * reflection object for a Java method.
	 *
	 * @param	method	 The reflection object for a Java method.  The arguments of
	 *                   this method will be transformed into the arguments of the
	 *                   function we're creating.
	 *
	 * @param	isDeterministic  If set to true, the caller is declaring that this function
	 *                           has no side effects and always returns the same result when
	 *                           used with the same objects or arguments.  This allows the
	 *                           interpreter to do certain optimizations.
	 */
	public AbstractFunctionDefinition(Method method, boolean isDeterministic) {
		// Java parameter names are not used, so these arguments print as arg0, arg1, and so on,
		// and hasNamed stays false. Only the canonical type names are kept.
		Class [] args = method.getParameterTypes();
		int numArgs = args.length;
		this.args = new BasicFunctionArgument[numArgs];
		this.isDeterministic = isDeterministic;
		// Only this constructor knows a return type; the other constructors leave it null.
		returnTypeString = ClassUtils.getCanonicalName(method.getReturnType());
		hasNamed = false;
		for (int i=0; i<numArgs; i++) {
			// Add the type information for each of the arguments from the reflection object.
			// We ignore the names of the arguments.
			BasicFunctionArgument funcArg = new BasicFunctionArgument(
				null, null, null, ClassUtils.getCanonicalName(args[i]));
			this.args[i] = funcArg;
		}
		makeArgumentsExpression();
	}

	/**
	 *  Make a ListExpression that represents the arguments to this function (a
	 *  list of FunctionArguments.)
	 */
	private void makeArgumentsExpression() {
		// The list is rebuilt from scratch whenever args changes, so a list obtained earlier
		// through getChild(0) keeps showing the old arguments.
		argumentsExpression = new BasicListExpression(args.length);
		for (int i=0; i<args.length; i++) {
			argumentsExpression.appendChild(args[i]);
		}
	}

	/**
	 * @return  The number of arguments to this function.
	 */
	public int getArgumentCount() {
		return args.length;
	}


	/**
	 *  Sets the default values for the given argument.
	 */
	public void setDefaultValue(int index, Expression defaultValue) {
		// A replacement argument is built instead of changing the old one, since the old one may
		// be the shared dummy argument used by every count-based definition. An out-of-range index
		// throws ArrayIndexOutOfBoundsException.
		BasicFunctionArgument arg = args[index];
		args[index] = new BasicFunctionArgument(arg.getName(),
			arg.getConstraints(), defaultValue, arg.getType());
		makeArgumentsExpression();
	}


	/**
	 * @param	index		The argument index to get the data for. (0 is the first, 1 the second,
	 *                      etc.)
	 * @return  The FunctionArgument that represents the argument at that index.
	 */
	public FunctionArgument getArgument(int index) {
		return args[index];
	}

	/**
	 * @return	The canonical string representing the type of the return value (not the
	 *          value itself.
	 */
	public String getReturnTypeString() {
		return returnTypeString;
	}


	////////////////////////////  Implementation of the Expression interface ////////////////////////

	/**
	 * @return  The number of children this expression has.
	 */
	public int getChildCount() {
		// Child 0 is the argument list; subclasses append further children after it.
		return 1;
	}

	/**
	 * @param	pos		The child to return.  Childs are numbered from 0, the first child, to
	 *                  getChildCount()-1, the last child.
	 */
	public Expression getChild(int pos) throws InvalidChildException {
		switch (pos) {
			case 0  : return argumentsExpression;
			default : throw new InvalidChildException(
						"AbstractFunctionDefinition:  Requested child " + pos + " of the function.", this);
		}
	}


	/**
	 * @return  A definition of a Function never evaluates to Undef.
	 */
	public Expression evaluate(Environment env) throws EvaluationException {
		// A definition is itself a value, so evaluating it yields the same object.
		return this;
	}

	public Expression performEvaluation(Environment env, Expression expr)
			throws EvaluationException {
		try {
			// Numeric failures are rewrapped so callers only need to handle EvaluationException.
			return doEvaluation(env, expr);
		} catch (NumericException ne) {
			throw new EvaluationNumericException(ne.toString(), this);
		}
	}

	/**
	 * @return	True, meaning this expression consists exclusively of constants.
	 */
	public boolean isConstant() {
		return true;
	}

	/**
	 *  If a function has no side effects and always returns the same value for the same
	 *  object (if any) or arguments, the caller of this function can over-ride this value
	 *  and declare that the function is deterministic (so it can be memoized, etc.)
	 *
	 * @return True if this expression is deterministic, i.e. always returns the same result
	 *         when evaluated with the same bindings, if any, and always invokes the same
	 *         external methods to get external values.
	 */
	public boolean isDeterministicAndHasNoSideeffects() {
		return isDeterministic;
	}

	/**
	 *  Declares whether this function has any named arguments, which determines whether
	 *  they should be put into their own stack frame.
	 *
	 * @return  true if the expression has named arguments, false otherwise.
	 */
	public boolean hasNamedArguments() {
		return hasNamed;
	}

	/**
	 * @return	True, meaning the arguments should be evaluated before the function is called.
	 */
	public boolean shouldEvaluateFirst() {
		// The function manager evaluates arguments before binding them. A subclass returning false
		// receives them as written and is never run as a scoped object.
		return true;
	}

	/**
	 * @param test		The Expression to compare with this expression.
	 *
	 * For functions, we simply compare to see if the function *objects* are the same.
	 */
	public boolean structureEquals(Expression test, MatchingContext mc,
		Environment env, boolean evalBoundValues) {

		// This compares identity only, so two separately built definitions with the same arguments
		// and body do not match.
		return (this == test);
	}

	/**
	 * @return	"Function".
	 */
	public String getExpressionType() {
		return TYPE;
	}

	/**
	 *	A constant String for getExpressionType().
	 */
	public final static String TYPE = "Function";


}
