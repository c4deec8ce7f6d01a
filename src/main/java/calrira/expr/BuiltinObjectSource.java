package calrira.expr;

import calrira.date.DateInterval;
import calrira.date.CalriraDate;
import calrira.errors.NotAnIntegerException;
import calrira.function.BuiltinFunctionSource;
import calrira.function.CalriraFunctionOrderer;
import calrira.function.FunctionDefinition;
import calrira.numeric.Numeric;
import calrira.numeric.NumericException;
import calrira.numeric.RealInterval;
import calrira.object.ObjectSource;
import calrira.units.Unit;
import calrira.units.UnitMath;

/**
*  The BuiltinObjectSource provides access to built-in primitive types.
*/

public class BuiltinObjectSource implements ObjectSource {
	public static final BuiltinObjectSource INSTANCE = new BuiltinObjectSource();

	private BuiltinObjectSource() {
	}

	public String getName() {
		return "BuiltinObjectSource";
	}


	/**
	 * Type names must match exactly, including case ("OrderedList", "RingBuffer"). An unrecognized
	 * name gives null, not an exception.
	 */
	public Expression construct(String type, ListExpression values, Environment env) throws EvaluationException
	{
		if (type.equals("dict")) {
			return constructDict(values, env);
		} else if (type.equals("set")) {
			return constructSet(values, env);
		} else if (type.equals("array")) {
			return constructArray(values, env);
		} else if (type.equals("interval")) {
			return constructInterval(values, env);
		} else if (type.equals("range")) {
			return constructRange(values, env);
		} else if (type.equals("OrderedList")) {
			return constructOrderedList(values, env);
		} else if (type.equals("RingBuffer")) {
			return constructRingBuffer(values, env);
		}

		return null;
	}


	/**
	 * A null list and an empty list both give an empty dictionary. One or two arguments go to
	 * DictUtils. Three or more are rejected.
	 */
	public Expression constructDict(ListExpression le, Environment env) throws EvaluationException {
		if (le == null) {
			return new BasicDictionaryExpression();

		} else {
			int argc = le.getChildCount();

			if (argc == 0) {
				// Empty dictionary.
				return new BasicDictionaryExpression();

			} else if (argc == 1) {
				return DictUtils.makeDict(le.getChild(0), env);

			} else if (argc == 2) {
				return DictUtils.makeDict(le.getChild(0), le.getChild(1), env);

			} else {
				throw new InvalidArgumentException("No constructor for dictionary with " +
					argc + " arguments.", le);
			}
		}
	}

	public Expression constructSet(ListExpression le, Environment env) throws EvaluationException {
		// A null list or an empty list gives an empty set.
		if ((le == null) || (le.getChildCount() < 1)) {
			// Empty set.
			return new BasicSetExpression();

		} else {
			// Non-empty set
			return SetUtils.toSet(le, env);
		}
	}

	/** Construct array of fixed size, or convert list to array.
	 *
	 * 	new array[n] or new array[n, fillValue] constructs fixed-size array
	 *  of n elements, filled with the specified fill value if one is given.
	 *
	 *  new array[list], new array[list, second] and
	 *  new array[list, second, third] build an array from a list.
	 */
	public Expression constructArray(ListExpression le, Environment env) throws EvaluationException {
		if ((le == null) || (le.getChildCount() < 1)) {
			// Empty array.
			return new BasicListExpression(0);
		}

		Expression first = le.getChild(0);

		// A list as the first argument means conversion. Anything else must be an integer size.
		if (first instanceof ListExpression) {
			// Convert a list into an array
			ListExpression valList = (ListExpression) first;
			Expression second = (le.getChildCount() >= 2) ? le.getChild(1) : null;
			Expression third   = (le.getChildCount() >= 3) ? le.getChild(2) : null;

			return ArrayUtils.makeArray(valList, second, third, env);
		} else {
			// The first argument is the number of elements in the
			// array.
			try {
				int size = BuiltinFunctionSource.getIntegerValue(first);
				BasicListExpression ble = new BasicListExpression(size);

				// Without a fill value, the new array is returned as constructed. With one, the
				// same fill expression is passed to every slot.
				if (le.getChildCount() >= 2) {
					// The value to fill the array with.
					Expression fillValue = le.getChild(1);

					// Fill the array
					for (int i = 0; i < size; i++)
						ble.setChild(i, fillValue, env);
				}

				return ble;

			} catch (NotAnIntegerException nai) {
				throw new InvalidArgumentException("Arguments to new array[" + env.format(le.getChild(0)) +
					"] are invalid.  First argument must be an integer.", le.getChild(0));
			}
		}
	}


	/** Construct OrderedList object.  It may accept an optional comparator
	 *  and initial list. */
	public Expression constructOrderedList(ListExpression le, Environment env) throws EvaluationException {
		if ((le == null) || (le.getChildCount() == 0)) {
			// Empty ordered list.
			return new OrderedListExpression(0, (CalriraFunctionOrderer)null);

		} else if (le.getChildCount() < 1) {
			throw new InvalidArgumentException("new OrderedList: First argument should be a comparison function.", le);
		} else {
			Expression first = le.getChild(0);

			// Note: The first parameter isn't checked for type; anything that
			// isn't a function gives no orderer.

			CalriraFunctionOrderer orderer = null;
			// UNDEF and any argument that is not a function both leave the orderer null, which is
			// the same as the no-argument case.
			if (first == UndefExpression.UNDEF) {
				orderer = null;
			} else if (first instanceof FunctionDefinition) {
				orderer = new CalriraFunctionOrderer((FunctionDefinition)first);
			}

			// The optional second argument is passed on with the orderer.
			Expression second = (le.getChildCount() >= 2) ? le.getChild(1) : null;
			return new OrderedListExpression(0, orderer, second);
		}
	}


	/**  Construct interval, which is a pair of values which signifies a set of
	     values between the two inclusive or exclusive bounds. */

	public Expression constructInterval(ListExpression le, Environment env) throws EvaluationException {
		// Dispatches on the type of the first argument only. The chosen constructor checks the
		// rest.
		if ((le == null) || (le.getChildCount() < 1))
			throw new InvalidArgumentException("Constructor for interval must take 2 or 3 arguments.", le);
		Expression arg1 = le.getChild(0);
		if (arg1 instanceof UnitExpression)
			return constructUnitInterval(le, env);
		else if (arg1 instanceof DateExpression)
			return constructDateInterval(le, env);
		else 
			throw new InvalidArgumentException("BuiltinObjectSource: unsupported arguments.", le);
	}

	/**  Construct interval, which is a pair of values which signifies a set of
	     values between the two inclusive or exclusive bounds. */

	public Expression constructUnitInterval(ListExpression le, Environment env) throws EvaluationException {
		if (le == null)
			throw new InvalidArgumentException("Constructor for interval must take 2 or 3 arguments.", le);

		int argc = le.getChildCount();

		if ((argc < 2) || (argc > 3)) {
			throw new InvalidArgumentException("Constructor for interval must take 2 or 3 arguments.", le);
		}

		// Get the first argument and make sure it's a units expression.
		Expression e = le.getChild(0);

		if (!(e instanceof UnitExpression)) {
			throw new InvalidArgumentException("Arguments to new interval must be real, conformal units.", e);
		}

		Unit firstUnit = ((UnitExpression)e).getUnit();

		// If we have 2 arguments, this is the second argument.
		// If we have three arguments, this is the third argument.
		// Get it and make sure it's a units expression.
		e = (argc == 2) ? le.getChild(1) : le.getChild(2);

		if (!(e instanceof UnitExpression)) {
			throw new InvalidArgumentException("Arguments to new interval must be real, conformal units.", e);
		}

		Unit secondUnit = ((UnitExpression)e).getUnit();

		Unit thirdUnit = null;

		// If we have 3 arguments, this is the second argument.
		// If we have two arguments, this variable is never used.
		if (argc == 3) {
			e = le.getChild(1);

			if (!(e instanceof UnitExpression)) {
				throw new InvalidArgumentException("Arguments to new interval must be real, conformal units.", e);
			}

			thirdUnit = ((UnitExpression)e).getUnit();
		}

		// At this point, all arguments are unit arguments and have been parsed.
		Numeric num;

		// Sanity check:  make sure that the units are conformal.
		if (!UnitMath.areConformal(firstUnit, secondUnit)) {
			throw new InvalidArgumentException("Arguments to new interval must be real, conformal units.", le);
		}

		try {
			if (argc == 2) {
				// The scales are used, so a value such as 1 km enters as its base-unit scale.
				num = RealInterval.construct(firstUnit.getScale(),
											 secondUnit.getScale());
			} else {
				// 3 arguments
				if (!UnitMath.areConformal(firstUnit, thirdUnit)) {
					throw new InvalidArgumentException("Arguments to new interval must be real, conformal units.", le);
				}

				// RealInterval.construct gets (low, high, middle). For example, new interval[1, 2,
				// 3] calls construct(1, 3, 2).
				num = RealInterval.construct(firstUnit.getScale(),
											 thirdUnit.getScale(),
											 secondUnit.getScale());
			}
		} catch (NumericException ne) {
			throw new EvaluationNumericException("Non-real arguments to constructInterval:\n " +
												 ne.getMessage(), le);
		}

		// A null from construct is reported as invalid arguments.
		if (num == null)
			throw new InvalidArgumentException("Invalid arguments to constructInterval", le);

		// The result takes the first argument's dimensions. Conformity was checked above.
		return new CondensedUnitExpression(num, firstUnit.getDimensionList());
	} /* constructUnitInterval */


	/**  Construct interval, which is a pair of values which signifies a set of
	     values between the two inclusive or exclusive bounds. */

	public Expression constructDateInterval(ListExpression le, Environment env) throws EvaluationException {
		if (le == null)
			throw new InvalidArgumentException("Constructor for interval must take 2 or 3 arguments.", le);

		int argc = le.getChildCount();

		if ((argc < 2) || (argc > 3)) {
			throw new InvalidArgumentException("Constructor for interval must take 2 or 3 arguments.", le);
		}

		// Get the first argument and make sure it's a date expression.
		Expression e = le.getChild(0);

		if (!(e instanceof DateExpression)) {
			throw new InvalidArgumentException("Arguments to new interval must be dates.", e);
		}

		CalriraDate firstDate = ((DateExpression)e).getCalriraDate();

		// If we have 2 arguments, this is the second argument.
		// If we have three arguments, this is the third argument.
		// Get it and make sure it's a date expression.
		e = (argc == 2) ? le.getChild(1) : le.getChild(2);

		if (!(e instanceof DateExpression)) {
			throw new InvalidArgumentException("Arguments to new interval must be dates.", e);
		}

		CalriraDate secondDate = ((DateExpression)e).getCalriraDate();

		CalriraDate thirdDate = null;

		// If we have 3 arguments, this is the second argument.
		// If we have two arguments, this variable is never used.
		if (argc == 3) {
			e = le.getChild(1);

			if (!(e instanceof DateExpression)) {
				throw new InvalidArgumentException("Arguments to new interval must be dates.", e);
			}

			thirdDate = ((DateExpression)e).getCalriraDate();
		}

		// At this point, all arguments are date arguments and have been parsed.
		try {
			if (argc == 2) {
				return new BasicDateExpression(DateInterval.construct(firstDate.getJulian(),
				                                                     secondDate.getJulian()));
			} else {
				// 3 arguments
				return new BasicDateExpression(DateInterval.construct(firstDate.getJulian(),
				                                                     thirdDate.getJulian(),
											     secondDate.getJulian()));
			}
		} catch (NumericException ne) {
			throw new EvaluationNumericException("Arguments to new interval must be dates:\n " +
				ne, e);
		}
	} /* constructDateInterval */


	public static Expression constructRange(ListExpression le, Environment env) throws EvaluationException
	{
		if (le == null)
			throw new InvalidArgumentException("Constructor for range must take 2 or 3 arguments.", le);

		int argc = le.getChildCount();

		// The third argument, usually a step, is optional. It is passed as null when absent.
		if ((argc < 2) || (argc > 3))
			throw new InvalidArgumentException("Constructor for range must take 2 or 3 arguments.", le);

		Expression e1 = le.getChild(0);
		Expression e2 = le.getChild(1);
		Expression e3 = argc >= 3 ? le.getChild(2) : null;

		return RangeExpression.construct(e1, e2, e3, env);

	} /* constructRange */


	/** Construct a new ring buffer */
	public Expression constructRingBuffer(ListExpression le, Environment env)
		throws EvaluationException
	{
		// Exactly one argument, the capacity, is accepted.
		if ((le == null) || (le.getChildCount() != 1))
			throw new InvalidArgumentException("RingBuffer.new:  Constructor takes 1 argument, which is the size as a positive integer.",
				le);

		int size;

		try {
			size = BuiltinFunctionSource.getIntegerValue(le.getChild(0));
			// Zero and negative sizes are rejected before the buffer is built.
			if (size <= 0)
				throw new InvalidArgumentException("RingBuffer.new:  Size must be a positive integer.  Size was " + size,
					le);
			return new RingBuffer(size);
		} catch (NotAnIntegerException nie) {
			throw new InvalidArgumentException("RingBuffer.new:  Size must be a positive integer.  Argument was " + le,
					le);
		}
	} /* constructRingBuffer */

} /* end BuiltinObjectSource */
