package calrira.date;

import calrira.expr.Environment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 *  A date output format built on a java.text.DateFormat, usually a
 *  java.text.SimpleDateFormat pattern such as "yyyy-MM-dd HH:mm:ss zzz"
 *  (letters of the JVM's default locale).  Intervals are written as
 *  [lower, upper] or [lower, main, upper], negated dates with a leading "-".
 */

public class SimpleCalriraDateFormatter implements CalriraDateFormatter {

    /**
     * The format; cloned for each use, since DateFormats aren't thread-safe.
     */
    private DateFormat format;


    /**
     * Construct the formatter from a java.text.SimpleDateFormat pattern.  An
     * invalid pattern is reported and the default date/time format used.
     */
    public SimpleCalriraDateFormatter(String pattern) {
        try {
            format = new SimpleDateFormat(pattern);
        }
        catch (IllegalArgumentException e) {
            System.err.println("Invalid date output format \"" + pattern + "\": " + e.getMessage());
            format = DateFormat.getDateTimeInstance();
        }
    }


    /**
     * Construct the formatter from a DateFormat; null gives the default
     * date/time format.
     */
    public SimpleCalriraDateFormatter(DateFormat format) {
        this.format = (format == null) ? DateFormat.getDateTimeInstance() : format;
    }


    /**
     * Returns the pattern, as written between "##" in a date output format
     * literal, or null when the format is not a SimpleDateFormat.
     */
    public String toPattern() {
        return (format instanceof SimpleDateFormat) ? ((SimpleDateFormat) format).toPattern() : null;
    }


    public String format(CalriraDate date, TimeZone tz, Environment env) {
        if (date instanceof NegativeJulianDate)
            return "-" + format(((NegativeJulianDate) date).getDate(), tz, env);

        if (date instanceof DateInterval) {
            DateInterval di = (DateInterval) date;
            return "[" + format(di.getLower(), tz, env) + ", "
                    + ((di.getMain() == null) ? "" : format(di.getMain(), tz, env) + ", ")
                    + format(di.getUpper(), tz, env) + "]";
        }

        if (tz == null)
            tz = (env == null) ? TimeZone.getDefault() : env.getDefaultTimeZone();

        DateFormat f = (DateFormat) format.clone();
        f.setTimeZone(tz);
        return f.format(DateMath.toCalendarDate(date).getDate());
    }
}
