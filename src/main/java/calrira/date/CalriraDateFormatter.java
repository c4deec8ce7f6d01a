package calrira.date;

import calrira.expr.Environment;

import java.util.TimeZone;

/**
 *  An object which turns a CalriraDate into text.
 */

public interface CalriraDateFormatter {

    /**
     * Formats the date in the given time zone.  A null zone means the
     * default time zone of the Environment.
     */
    public String format(CalriraDate date, TimeZone tz, Environment env);
}
