/*
 * Exposes a date formatter; converting a date value to such an expression formats it with that
 * formatter.
 */
package calrira.expr;

import calrira.date.CalriraDateFormatter;

public interface DateFormatterExpression {
	public static final String TYPE = "DateFormatter";

	public CalriraDateFormatter getFormatter();
}
