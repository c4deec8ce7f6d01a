package calrira.date;

import calrira.errors.ConformanceException;
import calrira.errors.NotRealException;
import calrira.expr.Environment;
import calrira.numeric.CalriraInteger;
import calrira.numeric.CalriraReal;
import calrira.numeric.NotImplementedException;
import calrira.numeric.Numeric;
import calrira.numeric.NumericException;
import calrira.numeric.NumericMath;
import calrira.numeric.OverlapException;
import calrira.numeric.RealInterval;
import calrira.units.Unit;
import calrira.units.UnitManager;
import calrira.units.UnitMath;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 *  Arithmetic on CalriraDates.  Dates are compared and offset through their
 *  Julian dates; time spans are Units, made in seconds (the unit "s" of
 *  the UnitManager), and every day counts 86400 s here (DateFunctionSource
 *  adds leap seconds).  Calendar-based steps (beginPlusOffset and the
 *  lengthOf functions) work in the given time zone, null meaning the
 *  default zone.
 */

public class DateMath {

    /**
     * The result of compare for dates that can't be ordered, such as
     * overlapping intervals.
     */
    private final static int INCOMPARABLE = 2;

    private final static CalriraInteger SECONDS_PER_DAY = CalriraInteger.construct(86400);

    /**
     * The pattern of the date literals written by inputForm; the date
     * input formats (dateformats.txt) must contain it.
     */
    private final static String INPUT_FORM_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS Z";

    private DateMath() {
    }


    /**
     * Returns the unit of one second.
     */
    private static Unit getSecond(UnitManager um) throws NumericException {
        Unit second = um.getUnit("s");
        if (second == null)
            throw new NotImplementedException("DateMath: no unit 's' (second) is defined.", false);
        return second;
    }


    /**
     * Makes a date of a Julian date, which may be a RealInterval.
     */
    static CalriraDate fromJulian(Numeric jd) throws NumericException {
        if (jd.isInterval()) {
            RealInterval r = (RealInterval) jd;
            return DateInterval.construct(r.getLower(), r.getMain(), r.getUpper());
        }
        if (!jd.isReal())
            throw new NotRealException("DateMath: a date must have a real Julian date.");
        return new CalendarDate((CalriraReal) jd);
    }


    /**
     * Returns the date as a CalendarDate (a date with a single real Julian date).
     */
    static CalendarDate toCalendarDate(CalriraDate d) {
        if (d instanceof CalendarDate)
            return (CalendarDate) d;
        Numeric jd = d.getJulian();
        if (!jd.isReal())
            throw new IllegalArgumentException("DateMath: not a single date: " + jd);
        return new CalendarDate((CalriraReal) jd);
    }


    /**
     * Returns the date offset by a time span.  Throws a ConformanceException
     * if the offset is not a time.  A negated date -d gives -(d - offset).
     */
    public static CalriraDate add(CalriraDate d, Unit offset, UnitManager um)
            throws ConformanceException, NumericException {
        if (d instanceof NegativeJulianDate)
            return NegativeJulianDate.negate(
                    add(((NegativeJulianDate) d).getDate(), UnitMath.negate(offset), um));

        Numeric days = NumericMath.divide(UnitMath.divideConformal(offset, getSecond(um)),
                                          SECONDS_PER_DAY);
        return fromJulian(NumericMath.add(d.getJulian(), days));
    }


    /**
     * Returns the time from b to a (a - b) in seconds.  A NegativeJulianDate
     * counts as the date it negates.
     */
    public static Unit subtract(CalriraDate a, CalriraDate b, UnitManager um)
            throws NumericException {
        Numeric days = NumericMath.subtract(a.getJulian(), b.getJulian());
        return UnitMath.multiply(NumericMath.multiply(days, SECONDS_PER_DAY), getSecond(um));
    }


    /**
     * Returns -1, 0 or 1 as a is before, at or after b, and 2 when they
     * can't be ordered (overlapping intervals, or a negated date with an
     * ordinary one).
     */
    public static int compare(CalriraDate a, CalriraDate b) {
        boolean negA = a instanceof NegativeJulianDate;
        if (negA != (b instanceof NegativeJulianDate))
            return INCOMPARABLE;

        try {
            int result = NumericMath.compare(a.getJulian(), b.getJulian());
            return negA ? -result : result;
        }
        catch (NumericException e) {
            return INCOMPARABLE;
        }
        catch (OverlapException e) {
            return INCOMPARABLE;
        }
    }


    /**
     * True if the date is an interval of dates.
     */
    public static boolean isInterval(CalriraDate d) {
        return (d instanceof DateInterval) || d.getJulian().isInterval();
    }


    /**
     * Returns the earlier date.  Dates that can't be ordered give the
     * minimum of their Julian dates.
     */
    public static CalriraDate min(CalriraDate a, CalriraDate b) throws NumericException {
        switch (compare(a, b)) {
            case -1:
            case 0:
                return a;
            case 1:
                return b;
            default:
                return fromJulian(NumericMath.min(a.getJulian(), b.getJulian()));
        }
    }


    /**
     * Returns the later date.  Dates that can't be ordered give the
     * maximum of their Julian dates.
     */
    public static CalriraDate max(CalriraDate a, CalriraDate b) throws NumericException {
        switch (compare(a, b)) {
            case 1:
            case 0:
                return a;
            case -1:
                return b;
            default:
                return fromJulian(NumericMath.max(a.getJulian(), b.getJulian()));
        }
    }


    /**
     * Returns the smallest interval containing both dates.
     */
    public static CalriraDate union(CalriraDate a, CalriraDate b) throws NumericException {
        return fromJulian(NumericMath.union(a.getJulian(), b.getJulian()));
    }


    /**
     * Returns the dates common to both; a NumericException if none.
     */
    public static CalriraDate intersection(CalriraDate a, CalriraDate b) throws NumericException {
        return fromJulian(NumericMath.intersection(a.getJulian(), b.getJulian()));
    }


    /**
     * Returns the beginning of the calendar period (a java.util.Calendar
     * field: YEAR, MONTH, WEEK_OF_YEAR, DATE, HOUR_OF_DAY, MINUTE, SECOND,
     * MILLISECOND) that contains the date, moved by offset periods, in the
     * time zone tz (null for the default zone).  For example, field MONTH and
     * offset 1 give the start of the next month.  Intervals are done bound by
     * bound.
     */
    public static CalriraDate beginPlusOffset(CalriraDate d, TimeZone tz, int field, int offset)
            throws NumericException {
        if (d instanceof DateInterval) {
            DateInterval di = (DateInterval) d;
            return DateInterval.construct(beginPlusOffset(di.getLower(), tz, field, offset),
                    (di.getMain() == null) ? null : beginPlusOffset(di.getMain(), tz, field, offset),
                    beginPlusOffset(di.getUpper(), tz, field, offset));
        }
        if (d instanceof NegativeJulianDate || !d.getJulian().isReal())
            throw new NotImplementedException("DateMath.beginPlusOffset: not a single date.", false);

        Calendar cal = Calendar.getInstance((tz == null) ? TimeZone.getDefault() : tz);
        cal.setTime(toCalendarDate(d).getDate());

        // Map the field onto the periods handled below
        switch (field) {
            case Calendar.DAY_OF_YEAR:
            case Calendar.DAY_OF_WEEK:
            case Calendar.DAY_OF_WEEK_IN_MONTH:
                field = Calendar.DATE;
                break;
            case Calendar.HOUR:
                field = Calendar.HOUR_OF_DAY;
                break;
            case Calendar.WEEK_OF_MONTH:
                field = Calendar.WEEK_OF_YEAR;
                break;
        }
        // Within an hour the offset stays; keep it, or a repeated hour would be read as standard time
        if (field == Calendar.HOUR_OF_DAY || field == Calendar.MINUTE || field == Calendar.SECOND)
            cal.set(Calendar.DST_OFFSET, cal.get(Calendar.DST_OFFSET));

        switch (field) {    // Clear everything below the field; note fall-through
            case Calendar.YEAR:
                cal.set(Calendar.MONTH, Calendar.JANUARY);
            case Calendar.MONTH:
                cal.set(Calendar.DATE, 1);
            case Calendar.WEEK_OF_YEAR:
            case Calendar.DATE:
                cal.set(Calendar.HOUR_OF_DAY, 0);
            case Calendar.HOUR_OF_DAY:
                cal.set(Calendar.MINUTE, 0);
            case Calendar.MINUTE:
                cal.set(Calendar.SECOND, 0);
            case Calendar.SECOND:
                cal.set(Calendar.MILLISECOND, 0);
            case Calendar.MILLISECOND:
                break;
            default:
                throw new NotImplementedException("DateMath.beginPlusOffset: unsupported calendar field "
                                                  + field + ".", false);
        }

        if (field == Calendar.WEEK_OF_YEAR) {
            // Back to the first day of the week
            int back = (cal.get(Calendar.DAY_OF_WEEK) - cal.getFirstDayOfWeek() + 7) % 7;
            cal.add(Calendar.DATE, -back);
            cal.add(Calendar.DATE, 7*offset);
        } else
            cal.add(field, offset);

        return new CalendarDate(cal);
    }


    /**
     * Returns the length of the day containing the date, in seconds (not
     * 86400 s on a daylight saving change).
     */
    public static Unit lengthOfDay(CalriraDate d, TimeZone tz, UnitManager um) throws NumericException {
        return lengthOf(d, tz, Calendar.DATE, um);
    }


    /**
     * Returns the length of the month containing the date, in seconds.
     */
    public static Unit lengthOfMonth(CalriraDate d, TimeZone tz, UnitManager um) throws NumericException {
        return lengthOf(d, tz, Calendar.MONTH, um);
    }


    /**
     * Returns the length of the year containing the date, in seconds.
     */
    public static Unit lengthOfYear(CalriraDate d, TimeZone tz, Environment env) throws NumericException {
        return lengthOf(d, tz, Calendar.YEAR, env.getUnitManager());
    }


    private static Unit lengthOf(CalriraDate d, TimeZone tz, int field, UnitManager um)
            throws NumericException {
        if (isInterval(d))
            throw new NotImplementedException("DateMath: lengthOf not currently implemented for interval arguments.", false);
        return subtract(beginPlusOffset(d, tz, field, 1), beginPlusOffset(d, tz, field, 0), um);
    }


    /**
     * Returns the date as Calrira input: a date literal such as
     * #2001-02-03 04:05:06.789 -0500# (INPUT_FORM_PATTERN in the default
     * zone), #JD 1721057.5# for dates before year 1, "new interval[...]"
     * for intervals and a leading "-" for negated dates.
     */
    public static String inputForm(CalriraDate d, Environment env) {
        if (d instanceof NegativeJulianDate)
            return "-" + inputForm(((NegativeJulianDate) d).getDate(), env);

        if (d instanceof DateInterval) {
            DateInterval di = (DateInterval) d;
            return "new interval[" + inputForm(di.getLower(), env) + ", "
                    + ((di.getMain() == null) ? "" : inputForm(di.getMain(), env) + ", ")
                    + inputForm(di.getUpper(), env) + "]";
        }

        CalendarDate cd = toCalendarDate(d);
        TimeZone tz = (env == null) ? TimeZone.getDefault() : env.getDefaultTimeZone();
        Calendar cal = Calendar.getInstance(tz);
        cal.setTime(cd.getDate());
        if (cal.get(Calendar.ERA) == GregorianCalendar.BC) {
            try {
                return "#JD " + JulianDateFormatterSource.formatNumber(cd.getJulian()) + "#";
            }
            catch (NumericException e) {
                // Write it as a calendar date below
            }
        }

        SimpleDateFormat f = new SimpleDateFormat(INPUT_FORM_PATTERN, Locale.US);
        f.setTimeZone(tz);
        return "#" + f.format(cd.getDate()) + "#";
    }
}
