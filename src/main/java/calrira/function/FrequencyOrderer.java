package calrira.function;

import calrira.errors.NotComparableException;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.InvalidArgumentException;
import calrira.expr.ThreeWayComparison;
import calrira.numeric.OverlapException;

/** An Orderer for ordering expressions by frequency.
 *
 */

public class FrequencyOrderer implements Orderer
{
	
	/** The singleton instance of the class.  Since we're stateless,
	 *  there's no need to have more than one.
	 */
	public static final FrequencyOrderer INSTANCE = new FrequencyOrderer();

	/** Private constructor.  Prevents instantiation.
	 */
	private FrequencyOrderer()
	{
	}

	/** Compares the second child (the frequency) of each object, so that
	 *  higher frequencies come first.
	 */
	public int compare(Expression a, Expression b,Environment env,Expression data) 
			throws EvaluationException
	{
		try {
			// Each element must have a second child, which holds the frequency.
			Expression aChild = a.getChild(1);
			// Arguments are swapped, so higher frequencies sort first.
			return ThreeWayComparison.compare( b.getChild(1),aChild,env);
		}
		catch ( NotComparableException nce )
		{
			// Comparison failures surface as argument errors with no expression attached.
			throw new InvalidArgumentException(nce.getMessage(),null);
		}
		catch ( OverlapException oe )
		{
			throw new InvalidArgumentException(oe.getMessage(),null);
		}
	}
	
}
