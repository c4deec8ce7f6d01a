package calrira.expr;

import calrira.date.CalriraDate;

/** This expression represents a date or time or date and time, which is not a
 string and not a number.
 */
public interface DateExpression extends HashingExpression {
	/**
	 * The date that a conversion hands to a formatter.
	 */
	public CalriraDate getCalriraDate();
}
