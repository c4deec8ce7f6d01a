/*
 * Builds enumerations that step through mixed-radix Gray codes, where each step changes one digit
 * by one position in its list of states. getEnumeration chooses from the children: one evaluated
 * list gives a FiniteGrayCodeEnum over those state lists, one integer gives an endless
 * InfiniteGrayCodeEnum with that many states per digit, and two integers go through makeNK to a
 * finite code of K digits with N states each. Both inner enumerations keep a digit array and a
 * direction array of +1 or -1. getNext hands back the current code and then advances it: a digit
 * that would leave its range reverses direction, and the step carries to the next digit.
 */
package calrira.function;

import calrira.errors.NotAnIntegerException;
import calrira.expr.BasicListExpression;
import calrira.expr.CannotAssignException;
import calrira.expr.DimensionlessUnitExpression;
import calrira.expr.EnumeratingExpression;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.CalriraEnumeration;
import calrira.expr.InvalidArgumentException;
import calrira.expr.InvalidChildException;
import calrira.expr.ListExpression;
import calrira.expr.NonTerminalExpression;
import calrira.symbolic.MatchingContext;

import java.util.Vector;

/**
 * An EnumeratingExpression which creates an enumeration over a Gray code.
 */
public class GrayCodeEnumeration extends NonTerminalExpression implements
                                            EnumeratingExpression<ListExpression>
{
	public static final String TYPE = "GrayCodeEnumeration";

	/**
	 * For constructing a GrayCodeEnumeration specifying a list view.
	 */
	public GrayCodeEnumeration(Expression list)
	{
		// The single child is either a list of state lists or an integer count of states.
		super(1);
		appendChild(list);
	}

	/**
	 * For constructing a GrayCodeEnumeration for K elements of M
	 * states each.
	 */
	public GrayCodeEnumeration(int m, int k)
	{
		super(2);

		// The children are N, the states per digit, then K, the digit count, in the order
		// getEnumeration passes them to makeNK.
		appendChild(DimensionlessUnitExpression.construct(m));
		appendChild(DimensionlessUnitExpression.construct(k));
	}

	// Enumerations evaluate to themselves.
	public Expression evaluate(Environment env)
	{
		return this;
	}
	
	public boolean isConstant()
	{
		return false;
	}

	public CalriraEnumeration<ListExpression> getEnumeration(Environment env)
		throws EvaluationException
	{
		int argCount = getChildCount();

		if (argCount==1)
		{
			// Only the one-argument form evaluates its child; a list result picks the finite
			// enumeration, and anything else must be an integer.
			Expression child0 = getChild(0).evaluate(env);

			if (child0 instanceof ListExpression)
				return new FiniteGrayCodeEnum((ListExpression) child0, env);

			try
			{
				return new InfiniteGrayCodeEnum(BuiltinFunctionSource.getIntegerValue(child0), env);
			}
			catch (NotAnIntegerException ni)
			{
				// Not an integer; reported as incorrect arguments below.
			}
		}
		
		if (argCount==2)
		{
			try
			{
				// The two children are read as they stand, without evaluation, so they must
				// already hold integer values.
				int m = BuiltinFunctionSource.getIntegerValue(getChild(0));
				int k = BuiltinFunctionSource.getIntegerValue(getChild(1));

				FiniteGrayCodeEnum grayEnum = makeNK(m,k,env);

				// makeNK yields null only when building the state lists fails, and that is
				// reported here as an invalid argument.
				if (grayEnum == null)
					throw new InvalidArgumentException(
						"GrayCodeEnumeration: cannot build the enumeration for [N, K].", this);

				return grayEnum;
			}
			catch (NotAnIntegerException ni)
			{
		throw new InvalidArgumentException(
			"GrayCodeEnumeration: arguments [N, K] must both be integers.",
							       this);
			}
		}

		throw new InvalidArgumentException(
			"GrayCodeEnumeration: arguments to grayCode are incorrect.", this);
	}

	/**
	 * Return the canonical type name for the expression.
	 */
	public String getExpressionType()
	{
		return TYPE;
	}
	
	public boolean structureEquals(Expression other, MatchingContext matchingContext,
		Environment env, boolean exactPrecision)
	{
		// Two instances match when they are the same object or when their children match under the
		// same context and precision.
		return this == other ? true : childrenEqual(other,matchingContext,env,exactPrecision);
	}

	/**
	 * Builds a list of K slots that all hold one list of 0..N-1, and enumerates it as K digits of
	 * radix N; N=2, K=2 gives [0,0], [0,1], [1,1], [1,0], then null.
	 */
	public FiniteGrayCodeEnum makeNK(int N, int K, Environment env)
	{
		BasicListExpression listOfStates = new BasicListExpression(K);
		BasicListExpression statesA = new BasicListExpression(N);

		try
		{
			for (int k=0; k < N; k++)
			{
				statesA.setChild(k,
					DimensionlessUnitExpression.construct(k), env);
			}

			for (int k=0; k < K; k++)
			{
				// The same statesA object goes in every slot; the enumeration only reads from it.
				listOfStates.setChild(k,statesA,env);
			}

			return new FiniteGrayCodeEnum(listOfStates, env);
		} catch (CannotAssignException nse)
		{
			System.err.println("GrayCodeEnumeration.makeNK:  Unexpected CannotAssignException:\n  "+nse);
			// Failures print to standard error and return null, which getEnumeration turns into an
			// InvalidArgumentException.
			return null;
		} catch (InvalidArgumentException iae)
		{
			System.err.println("GrayCodeEnumeration.makeNK:  Unexpected InvalidArgumentExeption:\n  "+iae);
			return null;
		}
	}
	
	/**
	 * The Gray code never ends: digits sit least significant first in growable vectors, and a
	 * carry past the highest digit adds a new one. With N=2 the digits go [0], [1], [1,1], [0,1],
	 * [0,1,1] and so on.
	 */
	private class InfiniteGrayCodeEnum implements CalriraEnumeration<ListExpression> {
		/**
		 * Every digit ranges over 0..N-1.
		 */
		private int N;

		/**
		 * A digit's value is used as an index into this list of the values 0..N-1.
		 */
		private ListExpression states;

		private BasicListExpression result;

		private Vector<Integer> digits;

		/**
		 * Each digit moves at +1 or -1, and every new digit starts at 0 moving up.
		 */
		private Vector<Integer> directions;

		/**
		 * Create a Gray code counter which is infinite-length and has N states for each element.
		 */
		public InfiniteGrayCodeEnum(int N, Environment env)
				throws InvalidArgumentException {
			this.N = N;

			states = new BasicListExpression(1);

			try {
				for (int k = 0; k < N; k++) {
					states.setChild(k,
							DimensionlessUnitExpression.construct(k), env);
				}

				result = new BasicListExpression(1);
				digits = new Vector<>(1);
				directions = new Vector<>(1);

				digits.setSize(1);
				directions.setSize(1);

				digits.setElementAt(new Integer(0), 0);
				directions.setElementAt(new Integer(1), 0);

				// The first code returned is a single digit holding the first state.
				result.setChild(0, states.getChild(0), env);
			} catch (InvalidChildException ice) {
				throw new InvalidArgumentException(
						"GrayCodeEnumeration:  invalid child exception:\n   "
								+ ice, null);
			} catch (CannotAssignException cae) {
				throw new InvalidArgumentException(
						"GrayCodeEnumeration:  cannot assign:\n   " + cae, null);
			}
		}
		
		public ListExpression getNext(Environment env)
		throws EvaluationException
		{
			int k;
			// The caller receives the code as it stood before this call advances it, so the first
			// call yields the starting code.
			ListExpression ret = result != null ? new BasicListExpression(result) :
											null;

			// Increment counter

			k = 0;
			int m = digits.elementAt(0).intValue() + directions.elementAt(0).intValue();

			// A digit that would step below 0 or past N-1 reverses direction and keeps its value,
			// and the step moves on to the next digit.
			while (m >= N || m < 0)
			{
				// Flip direction
				directions.setElementAt(
					new Integer(-directions.elementAt(k).intValue()), k);

				// Increment the next digit
				k++;

				// If we've risen off the top of the stack, increase
				// the stack.
				if (k >= digits.size())
				{
					// A carry past the top digit adds a digit at 0 moving up, which the step then
					// raises to 1.
					digits.setSize(k+1);
					directions.setSize(k+1);

					digits.setElementAt(new Integer(0),k);
					directions.setElementAt(new Integer(1), k);
				}

				m = digits.elementAt(k).intValue() + directions.elementAt(k).intValue();
			}

			digits.ensureCapacity(k+1);
			// Only digit k changes; the lower digits that reversed keep their values.
			digits.setElementAt(new Integer(m), k);
			
			// New digit at k.
			result.setChild(k, states.getChild(m), env);

			// When it overflows it never stops.
			
			return ret;
		}
		
		public void dispose()
		{
			states    = null;
			digits    = null;
			directions= null;
			result    = null;
		}
	}

	/**
	 * Class for returning enumerations of Gray codes.
	 */
	private class FiniteGrayCodeEnum implements CalriraEnumeration<ListExpression>
	{
		/**
		 * The state lists are held in reverse, so index 0 is the least significant digit, and each
		 * list's children are the values that digit cycles through.
		 */
		private ListExpression states;

		private BasicListExpression result;

		/**
		 * digits is set to null once every code has been produced, which marks the enumeration as
		 * finished.
		 */
		private int[] digits;

		private int[] directions;

		/**
		 * Create a Gray code counter which will enumerate
		 * the list, in mixed-radix.  The first item in the list
		 * is the most significant digit.
		 */
		public FiniteGrayCodeEnum(ListExpression listView, Environment env)
			throws InvalidArgumentException
		{
			int k;
			int length = listView.getChildCount();

			states = new BasicListExpression(length);

			try
			{
				// Reverse the states for the enumerator
				for (k = 0; k < length; k++)
				{
					// Reversal turns the caller's most-significant-first order into
					// least-significant-first for counting.
					states.setChild(k,listView.getChild(length-1-k), env);
				}

				result = new BasicListExpression(length);
				digits = new int[length+1];
				directions = new int[length+1];

				for (k = 0; k <= length; k++)
				{
					digits[k] = 0;
					directions[k] = 1;
				}

				// The starting code takes the first state of each list, in the caller's order.
				for (k = 0; k < length; k++)
					result.setChild(k,states.getChild(length-1-k).getChild(0),env);
			} catch (InvalidChildException ice)
			{
		throw new InvalidArgumentException(
			"GrayCodeEnumeration:  invalid child exception:\n   "+ice, listView);
			} catch (CannotAssignException cae)
			{
		throw new InvalidArgumentException(
			"GrayCodeEnumeration:  cannot assign:\n   "+cae, listView);
			}
		}

		public ListExpression getNext(Environment env)
			throws EvaluationException
		{
			int k;
			ListExpression ret = result != null ? new BasicListExpression(result) :
											null;

			int length = states.getChildCount();

			// Increment counter

			if (digits == null || digits[length] != 0)
			{
				result = null;
			} else
			{
				k = 0;
				int m = digits[k] + directions[k];

				// The limit is the size of digit k's own state list, so each digit can have its
				// own radix.
				while (m >= states.getChild(k).getChildCount() || m < 0)
				{
					// Flip direction
					directions[k] = - directions[k];

					// Increment the next digit
					k++;

					// If we've risen off the top of the stack, we're done.
					if (k >= length)
					{
						// A carry past the most significant digit means the copied code is the
						// last one; it is returned, and later calls yield null.
						result = null;
						digits = null;
						return ret;
					}

					m = digits[k] + directions[k];
				}

				// Digit k is written at result index length-1-k because result keeps the caller's
				// most-significant-first order.
				digits[k] = m;
			
				// New digit at k.
				result.setChild(length - 1- k, states.getChild(k).getChild(m),env);
			}
			
			return ret;
		}
		
		public void dispose()
		{
			states    = null;
			digits    = null;
			directions= null;
			result    = null;
		}
	}
}
