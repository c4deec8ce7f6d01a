/*
 * Turns a list or an enumeration into a string by formatting each element with the environment and
 * placing a separator between neighbours. joinln uses the platform line separator, which is read
 * once and cached in a static field.
 */
package calrira.function;

import calrira.expr.EnumeratingExpression;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.CalriraEnumeration;
import calrira.expr.InvalidArgumentException;
import calrira.expr.InvalidChildException;
import calrira.expr.ListExpression;

/**
 * Methods supporting the join[list, separator] and joinln[list] functions.
 *
 */
public class Join
{
	/**
	 * Stays null until the first joinln call loads it.
	 */
	private static String LINE_SEPARATOR = null;

	/**
	 * Formats each element with env.format and puts separator between elements only. An empty
	 * list or enumeration gives an empty string.
	 */
	public static String join(Expression listOrEnumerable,
									String separator,
									Environment env)
			throws InvalidArgumentException, InvalidChildException,
			EvaluationException
	{
		Expression child;
		StringBuffer sb = new StringBuffer();
		int k, length = 0;
		String str1;

		// Three elements a, b, c produce a, separator, b, separator, c, with nothing before the
		// first or after the last.
		if (listOrEnumerable instanceof ListExpression)
		{
			ListExpression list = (ListExpression) listOrEnumerable;
			length = list.getChildCount();

			for (k=0; k<length; k++)
			{
				child = list.getChild(k);
				if (k>0)
					sb.append(separator);
				sb.append(env.format(child));
			}
			
			str1 = new String(sb);
		} else if (listOrEnumerable instanceof EnumeratingExpression<?>)
		{
			// The enumeration is read until getNext returns null.
			CalriraEnumeration<?> enumeration = ((EnumeratingExpression<?>) listOrEnumerable).getEnumeration(env);
			boolean first = true;

			try {
				while ( (child = enumeration.getNext(env)) != null)
				{
					if (!first)
						sb.append(separator);
					first = false;
	
					sb.append(env.format(child));
				}
			} finally {
				// Disposal runs even when formatting throws.
				enumeration.dispose();
			}
				
			str1 = new String(sb);
		} else
		{
		    // Anything that is neither a list nor an enumerating expression is rejected.
		    throw new InvalidArgumentException("Second argument to join must be a list.", listOrEnumerable);
		}
		
		return str1;
	}

	public static String joinln(Expression list, Environment env)
	throws InvalidArgumentException, InvalidChildException,
	EvaluationException
	{
		if (LINE_SEPARATOR == null) {
			getLineSeparator();
		}

		return join(list, LINE_SEPARATOR, env);
	}

	/**
	 * Convenience function for getting line separator.
	 */
	private synchronized static void getLineSeparator()
	{
		try
		{
			// Falls back to "\n" when the property is missing or reading it raises a
			// SecurityException.
			LINE_SEPARATOR = System.getProperty("line.separator");
			if (LINE_SEPARATOR==null)
				LINE_SEPARATOR = "\n";
		}
		catch (SecurityException se)
		{
			// Default to "\n".
			LINE_SEPARATOR = "\n";
		}
	}
}
