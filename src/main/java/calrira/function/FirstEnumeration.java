package calrira.function;

import calrira.expr.EnumeratingExpression;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.CalriraEnumeration;
import calrira.expr.TerminalExpression;
import calrira.numeric.CalriraInt;
import calrira.numeric.CalriraInteger;
import calrira.numeric.RealMath;
import calrira.symbolic.MatchingContext;

public class FirstEnumeration extends TerminalExpression implements EnumeratingExpression
{
	public final static String TYPE = "FirstEnumeration"; 
	/**
	 * This is static, so it is shared by every instance. Each construction replaces it; an
	 * enumerator reads the count kept by its own instance.
	 */
	public static CalriraInteger toReturn;

	private final EnumeratingExpression expr;
	private final CalriraInteger count;


	public FirstEnumeration(EnumeratingExpression expr, CalriraInteger toReturn)
	{
		this.expr = expr;
		this.count = toReturn;
		FirstEnumeration.toReturn = toReturn;
	}




	/** Evaluate to an expression -- this should be basically what the
	 * expression looked like.  Do not actually enumerate */
	public Expression evaluate(Environment env)
	{
		// Evaluation yields the expression itself and does not enumerate anything.
		return this;
	}

	public boolean isConstant()
	{
		return false;
	}

	public String getExpressionType()
	{
		return TYPE;
	}



	/** Get the enumeration for this object.  */
	public FirstEnumerator getEnumeration(Environment env) 
		throws EvaluationException
	{
		return new FirstEnumerator(env);
	}



	public class FirstEnumerator implements CalriraEnumeration
	{
		private CalriraEnumeration enumer;
		private CalriraInteger remain;
		
		
		public FirstEnumerator(Environment env)
			throws EvaluationException
		{
			enumer = expr.getEnumeration(env);
			// The count is copied when the enumerator is created, so later constructions do not
			// change an enumerator already running.
			remain = count;
			//If there is nothing in the enumeration return no more of them.
			if ( enumer == null ) remain = CalriraInt.ZERO;
		}
		
		
		
		public Expression getNext(Environment env) 
			throws EvaluationException
		{
			Expression ret = null;
			
			// Once the count is used up, the wrapped enumeration is disposed. Every later call
			// returns null.
			if ( RealMath.compareInts( remain, CalriraInt.ZERO ) <= 0 ) {
				if ( enumer != null ) {
					enumer.dispose();
					enumer = null;
				}
			} else {
				// The count drops before the fetch, so at most toReturn items are returned.
				remain = RealMath.subtractInts( remain, CalriraInt.ONE );
				ret = enumer.getNext(env);
				// If the wrapped enumeration ends early, the count is zeroed so no further fetch
				// is attempted.
				if ( ret == null ) {
					remain = CalriraInt.ZERO;
					enumer.dispose();
					enumer = null;
				}
			}
			return ret;
		}
		
		
		
		public void dispose()
		{
			if ( enumer != null ) {
				enumer.dispose();
				enumer = null;
			}
		}
		
	}
	
	/** Two of this class are equal if they wrap the same enumerating expression. */
	public boolean structureEquals(Expression expr, MatchingContext context,
			Environment env, boolean allowTransforms)
	{
		// Equality depends only on the wrapped expression object. The count is not compared.
		return (this == expr) ||
		((expr instanceof FirstEnumeration) &&
		 (this.expr == ((FirstEnumeration) expr).expr));
	}


}
