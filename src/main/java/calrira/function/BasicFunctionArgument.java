package calrira.function;

import calrira.expr.BasicListExpression;
import calrira.expr.BasicStringExpression;
import calrira.expr.Environment;
import calrira.expr.Expression;
import calrira.expr.InvalidChildException;
import calrira.expr.UndefExpression;
import calrira.format.FormatOptions;
import calrira.symbolic.MatchingContext;

import java.util.Vector;

/**
 *  This stores information about a single argument for a function.
 *
 */
public class BasicFunctionArgument implements FunctionArgument {

	/**
	 *	The name of the argument.
	 */
	private String name;

	/**
	 *	The type and/or value constraints on the argument.
	 */
	private Vector<String> constraints;

	/**
	 *  The default value for this argument.
	 */
	private Expression defaultValue;

	/**
	 *  The specified type of this argument.  If null, the argument is not specifically
	 *  constrained.
	 */
	private String type;

	/**
	 *	Create a function argument with the given name, constraints, and default value.  This
	 *  argument will be assumed unconstrained in type.
	 */
	public BasicFunctionArgument( String name, Vector<String> constraints, 
								  Expression defaultValue) {
		// A null type means any type is accepted.
		this(name, constraints, defaultValue, null);
	}

	/**
	 *	Create a function argument with the given name, constraints, default value, and type.
	 */
	public BasicFunctionArgument(String name, Vector<String> constraints, 
								 Expression defaultValue, String type) {
		this.name = name;
		this.constraints = constraints;
		this.defaultValue = defaultValue;
		this.type = type;
	}

	/**
	 *  Create an argument with the given name and assume it is unconstrained in type and value.
	 */
	public BasicFunctionArgument(String name) {
		this(name, null, null, null);
	}

	/**
	 *  Create an argument that has no name and is unconstrained in type or value.
	 */
	public BasicFunctionArgument() {
		this(null, null, null, null);
	}

	/**
	 * @return  The type of this argument specifically, or null if it is unconstrained.
	 */
	public String getType() {
		return type;
	}

	/**
	 *  Get the name of the argument, or null if its name is not known.
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return  The constraints declared on this argument.
	 */
	public Vector<String> getConstraints() {
		return constraints;
	}

	/**
	 *  Return the default value for this argument or null if the function with this as its
	 *  argument doesn't have a default value for this argument.
	 */
	public Expression getDefaultValue() {
		return defaultValue;
	}

	/**
	 *  Sets the default value for this argument.
	 */
	public void setDefaultValue(Expression value) {
		defaultValue = value;
	}

	/**
	 *  Return a human readable string representation of the argument.
	 *
	 * @param	argNum		The argument number (i.e., 0 for the first argument,
	 *                      1 for the second, etc.).  This is used for generating names
	 *                      to return for arguments that have no given names.
	 *
	 * @param   env			The evaluation environment.
	 *
	 * @param	options		Provides formatting options.
	 */
	public String toString(int argNum, Environment env, FormatOptions options) {
		// The parts are type, name and default, in that order. An unnamed, untyped argument at
		// position 2 with no default prints as "arg2".
		StringBuffer buf = new StringBuffer();

		// Add the type argument, if available
		String type = getType();
		if (type != null) {
			buf.append(type + " ");
		}

		// Add the name of the argument, if available.  Otherwise, make a name up.
		String name = getName();
		if (name == null) {
			buf.append("arg" + argNum);
		} else {
			buf.append(name);
		}

		// Add the default value for the argument, if specified.  Try to render it in
		// a pretty way.
		Expression de = getDefaultValue();
		if (de != null) {
			// env is used only here, so it may be null when the argument has no default.
			buf.append("=" + env.format(de));
		}

		return new String(buf);
	}


	////////////////////////////  Implementation of the MultipleExpression interface
	///////////////////////  (i.e., Expression interface for children)


	/**
	 * @return  The number of children this expression has.
	 */
	public int getChildCount() {
		// The children are name, constraints and type, plus the default only when one is set.
		// getChild follows the same numbering.
		return (this.defaultValue == null ? 3 : 4);
	}

	/**
	 * @param	pos		The child to return.  Childs are numbered from 0, the first child, to
	 *                  getChildCount()-1, the last child.
	 */
	public Expression getChild(int pos) throws InvalidChildException {

		switch (pos) {
			case 0  : return (name == null) ? BasicStringExpression.EMPTY_STRING : new BasicStringExpression(name);
			case 1  :
				//	Return the elements of constraints as a BasicListExpression containing
				//	BasicStringExpressions
				if (constraints == null)
					return UndefExpression.UNDEF;
				// An empty list yields UNDEF just as a null one does, so the two look the same
				// through getChild.
				int len = constraints.size();
				if (len == 0)
					return UndefExpression.UNDEF;
				// A new list of new strings is built on each call, so changing it leaves the
				// stored constraints untouched.
				BasicListExpression conExpression = new BasicListExpression(len);
				for (int i=0; i<len; i++)
					conExpression.appendChild(new BasicStringExpression(constraints.elementAt(i)));
				return conExpression;
			case 2  :
				//	Return the type, if any.
				return (type == null) ? UndefExpression.UNDEF : new BasicStringExpression(type);
			// With no default, this case falls through to the exception, matching a child count of
			// 3.
			case 3  :
				//	If we have a default value, return it.
				if (defaultValue != null)
					return defaultValue;
			default : throw new InvalidChildException("BasicFunctionArgument:  asked for child " + pos + " but available indices are 0 to " + (getChildCount()-1), this);
		}
	}


	///////////////////  Implementation of the Expression interface  ///////////////////////

	/**
	 * @param test		The Expression to compare with this expression.
	 *
	 * @return		true if the two expressions are of the same type and have the
	 *              same structure and corresponding leaves pass the test.
	 */
	public boolean structureEquals(Expression test, MatchingContext mc,
		Environment env, boolean evalBoundValues) {
		if (this == test) return true;

		if (test instanceof FunctionArgument) {
			FunctionArgument oth = (FunctionArgument)test;

			// This is not technically correct but we only compare if the names are
			// equals to save time.
			return (name == null ? oth.getName() == null : name.equals(oth.getName()));
		}

		return false;
	}

	/**
	 *  Get the type of this expression as a string.
	 *
	 * @return	"FunctionArgument"
	 */
	public String getExpressionType() {
		return "FunctionArgument";
	}

	/**
	 * @return	True, meaning this expression consists exclusively of constants.
	 */
	public boolean isConstant() {
		return true;
	}

	//////////////   Evaluation   ////////////////////

	/**
	 * @return  A FunctionArgument never evaluates to Undef.
	 */
	public Expression evaluate(Environment env) {
		// An argument description evaluates to itself.
		return this;
	}

}
