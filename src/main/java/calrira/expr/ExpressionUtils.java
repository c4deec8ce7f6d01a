package calrira.expr;

import calrira.errors.ConformanceException;
import calrira.errors.NotAStringException;
import calrira.errors.NotAnIntegerException;
import calrira.function.BuiltinFunctionSource;
import calrira.function.CollatorOrderer;
import calrira.function.FunctionDefinition;
import calrira.function.FunctionDescriptor;
import calrira.function.SliceEnumeration;
import calrira.java.JavaObject;
import calrira.numeric.CalriraInt;
import calrira.numeric.CalriraInteger;
import calrira.numeric.CalriraReal;
import calrira.numeric.NumericException;
import calrira.numeric.RealMath;
import calrira.units.DimensionList;
import calrira.units.DimensionListMath;
import calrira.units.Unit;
import calrira.units.UnitMath;

/** This consists of static methods to deal with expressions for the builtin functions. */

public class ExpressionUtils {

	public static boolean isDimensionless(Expression expr) {
		if (expr instanceof UnitExpression) {
			return UnitMath.isDimensionless(((UnitExpression) expr).getUnit());
		}

		return false;
	}

	public static boolean isInteger(Expression expr) {
		// A value with dimensions is never an integer here, e.g. 3 meters gives false. Only a
		// dimensionless value whose scale is an integer counts.
		if (expr instanceof UnitExpression) {
			Unit u = ((UnitExpression) expr).getUnit();
			if (UnitMath.isDimensionless(u)) {
				return u.getScale().isCalriraInteger();
			}
		}

		return false;
	}

	public static boolean isArray(Expression expr) {
		return expr instanceof ListExpression;
	}

	public static boolean isDictionary(Expression expr) {
		return expr instanceof DictionaryExpression;
	}

	public static boolean isSet(Expression expr) {
		return expr instanceof SetExpression;
	}

	public static boolean isDate(Expression expr) {
		return expr instanceof DateExpression;
	}

	public static boolean isFunction(Expression e) {
		return e instanceof FunctionDefinition;
	}

	public static boolean isString(Expression expr) {
		return expr instanceof StringExpression;
	}

	public static boolean isEnumerating(Expression e) {
		return e instanceof EnumeratingExpression;
	}

	/**
	 * This returns a list of the children of the specified expression, or an
	 * empty BasicListExpression if it has no children.
	 */
	public static ListExpression getChildren(Expression expr) {
		int numChildren = expr.getChildCount();
		BasicListExpression list = new BasicListExpression(numChildren);

		for (int i = 0; i < numChildren; i++) {
			try {
				// The catch below appends a placeholder string, so the result keeps one entry per
				// child index even if a child cannot be read.
				list.appendChild(expr.getChild(i));
			} catch (InvalidChildException ice) {
				// This should never happen.
				list.appendChild(new BasicStringExpression("Invalid child: "
						+ ice));
			}
		}

		return list;
	}

	/**
	 * This returns a list of strings defining the types of the children of the
	 * specified expression. Returns an empty BasicListExpression if the
	 * expression has no children.
	 */
	public static ListExpression getChildTypes(Expression expr) {
		int numChildren = expr.getChildCount();
		BasicListExpression list = new BasicListExpression(numChildren);

		for (int i = 0; i < numChildren; i++) {
			try {
				list.appendChild(BasicStringExpression.intern(expr.getChild(i)
						.getExpressionType()));
			} catch (InvalidChildException ice) {
				// This should never happen.
				list.appendChild(new BasicStringExpression("Invalid child: "
						+ ice));
			}
		}

		return list;
	}

	/**
	 * This returns a list of the children of the specified expression, each
	 * with the type prepended to the child (so the array is really a 2-d array
	 * of results where each "row" of the larger array is a string followed by a
	 * child).
	 * 
	 * @param expr
	 *            The expression to examine.
	 * @return An empty BasicListExpression if the expression has no children,
	 *         or a list where each child has the type of the expression
	 *         prepended to it.
	 */
	public static ListExpression getChildrenWithTypes(Expression expr) {
		int numChildren = expr.getChildCount();
		BasicListExpression list = new BasicListExpression(numChildren);

		for (int i = 0; i < numChildren; i++) {
			try {
				BasicListExpression expAndType;

				expAndType = new BasicListExpression(2);

				Expression child = expr.getChild(i);

				// Each row is [type string, child], built in that order.
				expAndType.appendChild(BasicStringExpression.intern(child
						.getExpressionType()));
				expAndType.appendChild(child);

				list.appendChild(expAndType);
			} catch (InvalidChildException ice) {
				// This should never happen.
				list.appendChild(new BasicStringExpression("Invalid child: "
						+ ice));
			}
		}

		return list;

	}

	/**
	 * This takes an enumerating type expression and converts it to the type of
	 * the second parameter.
	 * 
	 * @param enumExpr
	 *            The expression to convert
	 * @param parent
	 *            An expression of the same type as the desired result type.
	 * @param env
	 *            The current environment.
	 */
	public static Expression toParentType(EnumeratingExpression enumExpr,
			Expression parent, Environment env) {
		try {
			Expression out;
			// OrderedListExpression is tested before ListExpression so that an ordered parent, if
			// it is also a ListExpression, is rebuilt in order rather than as a plain array.
			if (parent instanceof OrderedListExpression) {
				OrderedListExpression orderedList = new OrderedListExpression(
						(OrderedListExpression) parent, -1);
				orderedList.insertAllOrdered(enumExpr, env, true);
				out = orderedList;
			} else if (parent instanceof ListExpression) {
				out = ArrayUtils.toArray(enumExpr, env);
			} else if (parent instanceof DictionaryExpression) {
				out = DictUtils.makeDict(enumExpr, env);
			} else if (parent instanceof SetExpression) {
				out = SetUtils.toSet(enumExpr, env);
			} else
				out = enumExpr;

			return out;
		} catch (EvaluationException ee) {
			return enumExpr;
		}

	}

	/**
	 * Returns the exponent of the unit arg1 in terms of the second argument
	 * (which must contain a unique base dimension).
	 */

	public static CalriraReal getExponent(Expression expr1, Expression expr2,
			Environment env) throws InvalidArgumentException {
		if (!(expr1 instanceof UnitExpression)) {
			throw new InvalidArgumentException(
					"ExpressionUtils.getExponent:  Unsupported arguments.  Values should be [unit, unit] or [unit, string]",
					expr1);
		}

		Unit u = ((UnitExpression) expr1).getUnit();
		DimensionList d = null;

		// A string is looked up first as a named dimension, then as a unit name, whose dimensions
		// are used. If both fail, d stays null and the error below is thrown.
		if (expr2 instanceof StringExpression) {
			String s = ((StringExpression) expr2).getString();

			d = env.getDimensionListManager().getDimensionList(s);

			if (d == null) {

				Unit namedUnit = env.getUnitManager().getUnit(s);
				if (namedUnit != null)
					d = namedUnit.getDimensionList();
			}
		}

		// A unit second argument takes its dimensions directly. Any other type leaves d null.
		if (expr2 instanceof UnitExpression) {
			Unit u2 = ((UnitExpression) expr2).getUnit();
			if (u2 != null)
				d = u2.getDimensionList();
		}

		if (d == null)
			throw new InvalidArgumentException(
					"ExpressionUtils.getExponent:  Could not find match for second argument: "
							+ env.format(expr2), expr1);

		int basedim = DimensionListMath.getUniqueDimension(d);

		// A negative result means the dimensions are not exactly one base dimension to the first
		// power, so no single exponent can be reported.
		if (basedim < 0)
			throw new InvalidArgumentException(
					"ExpressionUtils.getExponent:  Second argument should contain a unique base dimension.  Argument was \""
							+ env.format(expr2)
							+ "\" which is not a base dimension.", expr1);

		return UnitMath.getExponent(u, basedim);
	}

	/**
	 * This takes an object assumed to be a StringExpression and returns its
	 * String value.
	 * 
	 * @param expr
	 *            The expression.
	 * @return The string from the StringExpression
	 * 
	 * @exception NotAStringException
	 *                Thrown if expr is neither a StringExpression nor a
	 *                JavaObject wrapping a String.
	 */

	public static String getStringValue(Expression expr)
			throws NotAStringException {
		// A JavaObject is accepted only when it wraps a String. Everything else, including a
		// wrapped non-String, throws the shared NotAStringException instance.
		if (!(expr instanceof StringExpression)) {
			if (expr instanceof JavaObject) {
				Object jobj = ((JavaObject) expr).getObject();
				if (jobj instanceof String) {
					return (String) jobj;
				}
			}

			throw NotAStringException.INSTANCE;
		}

		return ((StringExpression) expr).getString();
	}

	/**
	 * This returns a negative number, zero, or positive number depending on
	 * whether arg1 is lexicographically less than, equal to, or greater than
	 * arg2.
	 * 
	 * @param arg1
	 *            one expression to compare
	 * @param arg2
	 *            another expression to compare
	 * @param env
	 *            The current environment to use.
	 */
	public static int lexicalCompare(Expression arg1, Expression arg2,
			Environment env) throws InvalidArgumentException {
		return CollatorOrderer.getInstance().compare(arg1, arg2, env, null);
	}

	/**
	 * This returns a negative number, zero, or positive number depending on
	 * whether arg1 is lexicographically less than, equal to, or greater than
	 * arg2. It gets the collator based on the given collatorName
	 * 
	 * @param arg1
	 *            one expression to compare
	 * @param arg2
	 *            another expression to compare
	 * @param env
	 *            The current environment to use.
	 */
	public static int lexicalCompare(Expression arg1, Expression arg2,
			String collatorName, Environment env)
			throws InvalidArgumentException, NotSupportedException {
		return CollatorOrderer.getInstance(collatorName).compare(arg1, arg2,
				env, null);
	}

	/**
	 * This takes an expression which is either a FunctionDefinition or a
	 * FunctionDescriptor and returns the FunctionDefinition that it points to.
	 * 
	 * null is returned in all other cases.
	 * 
	 * @param e
	 *            The source expression. If it is a FunctionDefinition, it is
	 *            directly returned, if it is a FunctionDescriptor, its
	 *            FunctionDefinition is returned.
	 * @param env
	 *            The current environment.
	 */
	public static FunctionDefinition getFunctionDefinition(Expression e,
			Environment env)
	{
		if (e instanceof FunctionDefinition)
			return (FunctionDefinition) e;

		if (e instanceof FunctionDescriptor)
			return ((FunctionDescriptor) e).getFunctionDefinition();

		return null;
	}

	/**
	 * This creates a new array containing the last <u>n</u> elements of the
	 * expression.
	 * 
	 * @param e
	 *            The source expression
	 * @param countExpr
	 *            The number of elements to get
	 * @param env
	 *            The environment to use
	 */
	public static ListExpression last(Expression e, Expression countExpr,
			Environment env) throws InvalidArgumentException,
			NotAnIntegerException, InvalidChildException, EvaluationException {
		int i = BuiltinFunctionSource.getIntegerValue(countExpr);

		return last(e, i, env);
	}

	/**
	 * This creates a new array containing the last i elements of the
	 * expression.
	 * 
	 * @param e
	 *            The source expression
	 * @param i
	 *            The number of elements to get
	 * @param env
	 *            The environment to use
	 */
	public static ListExpression last(Expression e, int i, Environment env)
			throws InvalidArgumentException, InvalidChildException,
			EvaluationException {
		if (e instanceof ListExpression) {
			ListExpression list = (ListExpression) e;
			int numChildren = list.getChildCount();

			// Calculate starting index.
			int start = numChildren - i;
			if (start < 0)
				start = 0;

			return ArrayUtils.slice(list, start, numChildren, env);
		} else if (e instanceof EnumeratingExpression) {
			try {
				// A count of zero or less returns an empty list without reading the enumeration.
				if (i <= 0) {
					BasicListExpression z = new BasicListExpression(0);
					return z;
				}

				// The buffer is sized i. The whole enumeration is appended, and the last i values
				// are then turned into an array.
				RingBuffer rb = new RingBuffer(i);
				rb.appendAll((EnumeratingExpression) e, env);
				return ArrayUtils.toArray(rb, env);
			} catch (CannotAssignException caee) {
				// Should never happen
				env.outputln("ExpressionUtils.last:  Unexpected CannotAssignException:\n   "
						+ caee);

				// drop down to throw below...
			}

		}

		throw new InvalidArgumentException("first:  Not passed an "
				+ "enumerating expression.  Expression was "
				+ e.getExpressionType(), e);
	}

	/**
	 * This gets the last element of the expression.
	 */
	public static Expression last(Expression e, Environment env)
			throws InvalidArgumentException, InvalidChildException,
			EvaluationException {
		if (e instanceof ListExpression) {
			ListExpression list = (ListExpression) e;
			return ArrayUtils.last(list, env);
		}

		// The list case is handled separately. Other enumerating input takes the last one element
		// as a 1-element list and unwraps it.
		Expression out = ExpressionUtils.last(e, 1, env).getChild(0);

		return out;
	}

	/**
	 * This returns the portion of the passed-in (enumerating type) expression
	 * between the given start and end indices. For lists, an unspecified
	 * (null) start is treated as 0 and an unspecified (null) end as the length
	 * of the list.
	 * 
	 * @param subject
	 *            The expression to slice
	 * @param start
	 *            The first index to get
	 * @param end
	 *            The last index to get
	 * @param env
	 *            The current evaluation environment.
	 * @return The subarray corresponding to the specified start and end points.
	 * @throws InvalidArgumentException
	 *             If called on an incorrect expression type
	 */
	public static Expression slice(Expression subject, CalriraInt start,
			CalriraInt end, Environment env) throws InvalidArgumentException,
			InvalidChildException {

		if (subject instanceof ListExpression) {
			CalriraInt realStart = start;
			CalriraInt realEnd = end;

			// The null defaults apply to lists only. An enumerating subject passes null through to
			// SliceEnumeration unchanged.
			if (realStart == null)
				realStart = CalriraInt.construct(0);

			if (realEnd == null)
				realEnd = CalriraInt
						.construct(((ListExpression) subject).getChildCount());

			return (ArrayUtils.slice((ListExpression) subject, realStart,
					realEnd, env));

		} else if (subject instanceof EnumeratingExpression) {

			return new SliceEnumeration((EnumeratingExpression) subject, start,
					end);
		}

		throw new InvalidArgumentException(
				"ExpressionUtils.slice passed a non-sliceable expression: "
						+ env.format(subject), subject);
	}

	/**
	 * This returns the portion of the passed-in (enumerating type) expression
	 * between the given start and end indices. Unspecified start or end
	 * values are passed as UNDEF.
	 * 
	 * @param subject
	 *            The expression to slice
	 * @param start
	 *            The first index to get, or UNDEF.
	 * @param end
	 *            The last index to get, or UNDEF.
	 * @param env
	 *            The current evaluation environment.
	 * @return The subarray corresponding to the specified start and end points.
	 * @throws InvalidArgumentException
	 *             If called on an incorrect expression type
	 */
	public static Expression slice(Expression subject, Expression start,
			Expression end, Environment env) throws InvalidArgumentException,
			InvalidChildException {
		if (subject instanceof ListExpression)
			return ArrayUtils.slice((ListExpression) subject, start, end, env);
		else if (subject instanceof EnumeratingExpression) {
			CalriraInteger intStart;
			try {
				// UNDEF is matched by identity and becomes null, which leaves that end of the
				// SliceEnumeration open.
				intStart = (start != UndefExpression.UNDEF) ? BuiltinFunctionSource
						.getCalriraIntegerValue(start) : null;
			} catch (NotAnIntegerException nia) {
				// A non-integer bound is rethrown as InvalidArgumentException carrying the
				// offending bound.
				throw new InvalidArgumentException(
						"ExpressionUtils.slice passed non-integer start value: "
								+ env.format(start), start);
			}

			CalriraInteger intEnd;
			try {
				intEnd = (end != UndefExpression.UNDEF) ? BuiltinFunctionSource
						.getCalriraIntegerValue(end) : null;
			} catch (NotAnIntegerException nia) {
				throw new InvalidArgumentException(
						"ExpressionUtils.slice passed non-integer end value: "
								+ env.format(end), end);
			}

			return new SliceEnumeration((EnumeratingExpression) subject,
					intStart, intEnd);
		}

		throw new InvalidArgumentException(
				"ExpressionUtils.slice passed a non-sliceable expression: "
						+ env.format(subject), subject);
	}

	/**
	 * This returns the portion of the passed-in (enumerating type) expression
	 * starting at the given start index and containing the given number of
	 * elements.
	 * 
	 * @param subject
	 *            The expression to slice
	 * @param start
	 *            The first index to get.
	 * @param length
	 *            The number of elements to get.
	 * @param env
	 *            The current evaluation environment.
	 * @return The subarray corresponding to the specified start and length.
	 * @throws InvalidArgumentException
	 *             If called on an incorrect expression type
	 */
	public static Expression sliceLength(Expression subject, Expression start,
			Expression length, Environment env) throws InvalidArgumentException,
			InvalidChildException {
		if (subject instanceof ListExpression)
			return ArrayUtils.sliceLength((ListExpression) subject, start,
					length, env);
		else if (subject instanceof EnumeratingExpression) {
			CalriraInteger intStart;
			try {
				// Start and length are both required here, and neither has UNDEF handling.
				intStart = BuiltinFunctionSource.getCalriraIntegerValue(start);
			} catch (NotAnIntegerException nia) {
				throw new InvalidArgumentException(
						"ExpressionUtils.sliceLength passed non-integer start value: "
								+ env.format(start), start);
			}

			CalriraInteger intLength;
			try {
				intLength = BuiltinFunctionSource.getCalriraIntegerValue(length);
			} catch (NotAnIntegerException nia) {
				throw new InvalidArgumentException(
						"ExpressionUtils.sliceLength passed non-integer length value: "
								+ env.format(length), length);
			}

			// The end bound is start plus length, e.g. start 2 with length 3 gives end 5.
			return new SliceEnumeration((EnumeratingExpression) subject,
					intStart, RealMath.addInts(intStart, intLength));
		}

		throw new InvalidArgumentException(
				"ExpressionUtils.sliceLength passed a non-sliceable expression: "
						+ env.format(subject), subject);
	}

	/**
	 * Get the first element of this expression.
	 * 
	 * @param subject
	 *            The expression to examine
	 * @param env
	 *            The current evaluation environment.
	 * @return The first element, or UndefExpression.UNDEF if the expression is
	 *         empty.
	 * @throws InvalidArgumentException
	 *             if isa[subject, Enumerating] is false.
	 */
	public static Expression first(Expression subject, Environment env)
			throws InvalidArgumentException, EvaluationException {
		if (subject instanceof ListExpression) {
			ListExpression list = (ListExpression) subject;
			// An empty list gives UNDEF rather than an exception, and so does an index failure.
			if (list.getChildCount() == 0)
				return UndefExpression.UNDEF;
			try {
				return list.getChild(0);
			} catch (InvalidChildException ice) {
				return UndefExpression.UNDEF;
			}
		} else if (subject instanceof EnumeratingExpression) {
			EnumeratingExpression expr = (EnumeratingExpression) subject;

			// Only one element is read. The enumeration is disposed in the finally block even if
			// getNext throws. A null enumeration or a null next element both mean empty.
			CalriraEnumeration enumeration = expr.getEnumeration(env);
			try {
				if (enumeration != null) {
					Expression e = enumeration.getNext(env);

					if (e != null)
						return e;
				}

				return UndefExpression.UNDEF;
			} finally {
				if (enumeration != null)
					enumeration.dispose();
			}
		} else {
			throw new InvalidArgumentException(
					"Argument to first[expr] must be a "
							+ "list or enumerating expression.", subject);
		}
	}

	/**
	 * Get the rest of this expression (everything but the first element).
	 * 
	 * @param subject
	 *            The expression to examine
	 * @param env
	 *            The current evaluation environment.
	 * @return Empty list if the length of this array is <= 1, otherwise
	 *         everything but the first element.
	 */
	public static Expression rest(Expression subject, Environment env) {
		Expression result = null;

		try {
			// Start index 1 skips the element at index 0. A non-sliceable subject is only printed
			// to standard error, and this method then returns null, so callers must handle null.
			result = slice(subject, CalriraInt.ONE, null, env);
		} catch (InvalidArgumentException iae) {
			// Should never happen.
			System.err
					.println("ExpressionUtils.rest:  got unexpected exception "
							+ iae);
		} catch (InvalidChildException ice) {
			// Should never happen.
			System.err
					.println("ExpressionUtils.rest:  got unexpected exception "
							+ ice);
		}

		return result;
	}

	/**
	 * Get the rest of this expression (everything from the start index on).
	 * 
	 * @param subject
	 *            The expression to examine
	 * @param env
	 *            The current evaluation environment.
	 * @return Empty list if the length of this array is <= the start index,
	 *         otherwise everything but the "start" elements.
	 */
	public static Expression rest(Expression subject, Expression start,
			Environment env) {
		Expression result = null;

		try {
			// An UNDEF end means the slice runs to the end of the subject.
			result = slice(subject, start, UndefExpression.UNDEF, env);
			return result;
		} catch (InvalidArgumentException iae) {
			// Should never happen.
			System.err
					.println("ExpressionUtils.rest:  got unexpected exception "
							+ iae);
		} catch (InvalidChildException ice) {
			// Should never happen.
			System.err
					.println("ExpressionUtils.rest:  got unexpected exception "
							+ ice);
		}
		// Reached only after an exception was printed. Null tells the caller the subject could not
		// be sliced.
		return null;
	}

	/**
	 * Get the element of this expression at the given index.
	 * 
	 * @param subject
	 *            The expression to examine
	 * @param index
	 *            The index to get.
	 * @param env
	 *            The current evaluation environment.
	 * @exception InvalidArgumentException
	 *                If passed something not enumerating, or if the index is
	 *                not an integer.
	 */
	public static Expression nth(Expression subject, Expression index,
			Environment env) throws InvalidArgumentException,
			InvalidChildException, EvaluationException {
		if (subject instanceof ListExpression) {
			try {
				final int i = BuiltinFunctionSource.getIntegerValue(index);
				// An index outside the list is turned into UNDEF by the InvalidChildException
				// handler, not raised.
				Expression e = subject.getChild(i);
				return e;
			} catch (InvalidChildException ice) {
				// Invalid child causes us to return undef.
				return UndefExpression.UNDEF;
			} catch (NotAnIntegerException nai) {
				throw new InvalidArgumentException(
						"ExpressionUtils.nth:  could not turn index "
								+ env.format(index)
								+ " into an integer.", index);
			}
		} else {
			// Non-list input is sliced to one element and then unwrapped with first. A missing
			// index gives UNDEF, and a non-enumerating subject raises InvalidArgumentException
			// from sliceLength.
			Expression sliceExpr = sliceLength(
					subject,
					index,
					DimensionlessUnitExpression.ONE, env);
			return first(sliceExpr, env);
		}
	}

	/**
	 * Returns a 2-element array with the "simple" or "canonical" numerator in
	 * the first element and the "simple" or "canonical" denominator in the
	 * 2nd.
	 * 
	 * @param subject
	 *            The expression to get the numerator and denominator of
	 * @param simple
	 *            If true, return simple numerator or denominator. If false,
	 *            return canonical.
	 * @param onlySmallPrefixes
	 *            Passed on when splitting units into numerator and
	 *            denominator.
	 * @param env
	 *            The current evaluation environment.
	 * @return The array of [numerator, denominator]
	 */
	public static ListExpression numeratorDenominator(Expression subject,
			boolean simple, boolean onlySmallPrefixes, Environment env) {

		// The helper leaves at most one usable entry per list, and only child 0 is read. An empty
		// list means that side is 1, e.g. plain x gives [x, 1].
		BasicListExpression nums = new BasicListExpression(0);
		BasicListExpression denoms = new BasicListExpression(0);

		ExpressionUtils.numeratorDenominator(subject, nums, denoms, simple,
				onlySmallPrefixes, env);

		// If there are no entries in the arrays, then return 1.
		BasicListExpression out = new BasicListExpression(2);
		try {
			if (nums.getChildCount() == 0)
				out.setChild(0, DimensionlessUnitExpression.ONE, env);
			else
				out.setChild(0, nums.getChild(0), env);

			if (denoms.getChildCount() == 0)
				out.setChild(1, DimensionlessUnitExpression.ONE, env);
			else
				out.setChild(1, denoms.getChild(0), env);
		} catch (CannotAssignException cae) {
			// Shouldn't happen
			env.outputln("ExpressionUtils.numeratorDenominator: unexpected CannotAssignException:\n  "
					+ cae);
			// Null is returned, not a partial array, when the result cannot be filled in.
			out = null;
		} catch (InvalidChildException ice) {
			// shouldn't happen
			env.outputln("ExpressionUtils.numeratorDenominator: unexpected InvalidChildException:\n  "
					+ ice);
			out = null;
		}

		return out;
	}

	/**
	 * Fills in the passed numerator and denominator arrays with the factors
	 * that should go into the numerator or denominator arrays. This handles the
	 * case of multiplies, powers, and units.
	 * 
	 * @param e
	 *            The expression to get the numerator or denominator of.
	 * @param n
	 *            The list that will contain the numerator. This is mutated by
	 *            this method.
	 * @param d
	 *            The list that will contain the denominator. This is mutated by
	 *            this method.
	 * @param simple
	 *            If true, return simple numerator or denominator. If false,
	 *            return canonical.
	 * @param smallPrefixes
	 *            Passed on when splitting units into numerator and
	 *            denominator.
	 * @param env
	 *            The current evaluation environment.
	 */

	private static void numeratorDenominator(Expression e,
			BasicListExpression n, BasicListExpression d, boolean simple,
			boolean smallPrefixes, Environment env) {
		// Every unit contributes to both lists, even when one side is just the dimensionless 1, so
		// a product always gets one numerator and one denominator unit factor from each unit
		// child.
		if (e instanceof UnitExpression) {
			Unit u = ((UnitExpression) e).getUnit();
			Unit nUnit = UnitMath.numerator(u, simple, smallPrefixes);
			Unit dUnit = UnitMath.denominator(u, simple, smallPrefixes);

			n.appendChild(BasicUnitExpression.construct(nUnit));
			d.appendChild(BasicUnitExpression.construct(dUnit));
		} else if (e instanceof PowerExpression) {
			// TODO:  Handle explicit powers of units.
			try {
				Expression power = e.getChild(1);

				// A negative exponent, e.g. m^-2, goes to the denominator as its reciprocal, m^2,
				// and not to the numerator.
				if (BuiltinFunctionSource.isNegativeUnit(power)) {
					// Return the reciprocal as a denominator
					d.appendChild(PowerExpression.reciprocal(e, env));
					return;
				} else if (power instanceof MultiplyExpression) {
					Expression mult = power.getChild(0);
					if (BuiltinFunctionSource.isNegativeUnit(mult)) {
						// Return the reciprocal as a denominator
						d.appendChild(PowerExpression.reciprocal(e, env));
						return;
					}
				}

				// Dropping down to bottom means we have something like (m^1)
				// or (m^n) or possibly
				// a weirdo like (m^3i).  These we return as is.  (The weirdo
				// probably won't be recognized as a unit anyway.
			} catch (InvalidChildException ice) {
				// Do nothing
			} catch (calrira.numeric.NumericException ne) {
				// Do nothing
			}

			// Return a power of a unit as a whole.
			n.appendChild(e);
		} else if (e instanceof MultiplyExpression) {

			int childCount = e.getChildCount();

			try {
				for (int i = 0; i < childCount; i++) {
					Expression expr = e.getChild(i);

					// Nested products recurse into the same two lists. Each nested call collapses
					// everything collected so far into one entry, and the outer call collapses it
					// again, so the final product still covers every factor.
					numeratorDenominator(expr, n, d, simple, smallPrefixes, env);
				}

				// Collapse the collected factors into a single numerator and
				// a single denominator.

				Expression numer;
				Expression denom;

				// An empty side becomes 1 so that the caller always finds exactly one entry in
				// each list after a product.
				if (n.getChildCount() == 0)
					numer = DimensionlessUnitExpression.ONE;
				else
					numer = MultiplyExpression.construct(n, env);

				if (d.getChildCount() == 0)
					denom = DimensionlessUnitExpression.ONE;
				else
					denom = MultiplyExpression.construct(d, env);

				// The products are built before the lists are cleared because construct reads the
				// factors from n and d.
				n.clear();
				n.appendChild(numer);

				d.clear();
				d.appendChild(denom);

			} catch (InvalidChildException ice) {
				env.outputln("ExpressionUtils.numeratorDenominator:  unexpected InvalidChildException.");
			} catch (calrira.numeric.NumericException nee) {
				env.outputln("ExpressionUtils.numeratorDenominator:  unexpected NumericException:\n  "
						+ nee);
			} catch (ConformanceException ce) {
				env.outputln("ExpressionUtils.numeratorDenominator:  unexpected ConformanceException:\n  "
						+ ce);
			}
		} else {
			// Anything that is not a unit, power or product, e.g. a symbol, is taken whole as a
			// numerator factor.
			n.appendChild(e);
		}

	}
}
