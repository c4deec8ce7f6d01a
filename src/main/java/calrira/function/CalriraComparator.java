package calrira.function;

import calrira.expr.Environment;
import calrira.expr.Expression;

import java.util.Comparator;

/** A wrapper for Comparator for use with Calrira expressions.
 */

public class CalriraComparator implements Comparator<Expression>
{
	/**
	 * data is null when the two-argument constructor is used.
	 */
	private Orderer orderer;
	private Environment env;
	private Expression data;


	public CalriraComparator(Orderer ord, Environment env)
	{
		this(ord, env, null);
	}


	public CalriraComparator(Orderer ord, Environment env, Expression data)
	{
		this.orderer = ord;
		this.env = env;
		this.data = data;
	}

	/** 	Compares its two arguments for order.  Returns a negative integer, 
	 * zero, or a positive integer as the first argument is less than, equal to, 
	 * or greater than the second.
	 * 
	 * @param o1 the first object to be compared.
	 * @param o2 the second object to be compared.
	 * @return a negative integer, zero, or a positive integer as the
	 *	 first argument is less than, equal to, or greater than the second.
	 * @throws NullPointerException if an argument is null and this
	 *         comparator does not permit null arguments
	 * @throws ClassCastException if the arguments' types prevent them from
	 *         being compared by this comparator.
	 */
	public int compare(Expression o1, Expression o2) 
	throws NullPointerException, ClassCastException
	{
		try {
			// Any failure, including an evaluation error, is rethrown as ClassCastException, the
			// exception Comparator callers expect. Only the message is kept.
			return orderer.compare(o1, o2, env, data);
		}
		catch( Exception e )
		{
			throw new ClassCastException(e.getMessage());
		}
	}


	/** 
	 * Indicates whether some other object is "equal to" this Comparator.  
	 * This method must obey the general contract of Object.equals(Object).  
	 * Additionally, this method can return true only if the specified 
	 * object is also a comparator and it imposes the same ordering as this 
	 * comparator.  Thus, comp1.equals(comp2) implies that sgn(comp1.compare(o1, 
	 * o2))==sgn(comp2.compare(o1, o2)) for every object reference o1 and o2.
	 * 
	 * Note that it is always safe not to override Object.equals(Object).  However, 
	 * overriding this method may, in some cases, improve performance by allowing 
	 * programs to determine that two distinct Comparators impose the same ordering.
	 * 
	 * @param ob the reference object with which to compare.
	 * @return true only if the specified object is also a comparator and it imposes the same ordering as this comparator.
	 */
	public boolean equals(Object ob)
	{
		// Only the same instance is equal. Two comparators with the same orderer and environment
		// are still different, which matches the inherited hashCode.
		return 	(ob == this);
	}

}
