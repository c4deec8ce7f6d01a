package calrira.date;

import calrira.numeric.CalriraFloat;
import calrira.numeric.CalriraInteger;
import calrira.numeric.CalriraRational;
import calrira.numeric.CalriraReal;
import calrira.numeric.Numeric;
import calrira.numeric.NumericException;
import calrira.numeric.NumericMath;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 *  This contains the representation of a date as seen within Calrira as
 *  represented internally by a java.util.Calendar object.
 *
 *  The time zone is locked to the system time zone so the application
 *  doesn't start out by asking you what time zone you're in.
 */

public class CalendarDate implements CalriraDate {

    /**
     * The number of milliseconds in a day.
     */
    private final static int MS_IN_DAY = 86400*1000;

    /**
     * The number of milliseconds in a half-day.
     */
    private final static int MS_IN_HALF_DAY = 43200*1000;

    /**
     * The number of milliseconds in an hour.
     */
    private final static int MS_IN_HOUR = 3600*1000;

    /**
     * The Calendar representation of this date.  Might be null.
     */
    private Calendar cal;

    /**
     * The julian date of this number.  Might be null.
     */
    private CalriraReal julian = null;


    /**
     * The reference year used for our Julian date calculations.
     */
    private final static int refYear = 2000;

    /**
     * The Julian date represented by refYear-01-01 12:00.  Must be
     * calculated after refYear is initialized.
     */
    private static CalriraReal refJulian;

    /**
     * A calendar set to noon on 1 January 2000.  Use clone() to
     * get copies.
     */
    private static Calendar refCal;


    static {
        // Builds refCal and refJulian at class load, so calculateCalendar can be used before any
        // explicit time zone setup.
        initDefaultTimezone(TimeZone.getDefault());
    }


    /**
     * Construct a new CalendarDate with a well-defined internal Calendar
     * object.
     */
    public CalendarDate(Calendar cal) {
        this.cal = cal;
    }


    /**
     * Construct a new CalendarDate with a well-defined Julian date.
     * The Calendar representation is calculated when needed.
     */
    public CalendarDate(CalriraReal julian) {
        // Only the Julian value is kept. getDate builds the Calendar later, and getJulian returns
        // this value as is.
        this.julian = julian;
        cal = null;
    }


    /**
     * Construct a new CalendarDate from a Java date object
     */
    public CalendarDate(Date javaDate) {
        // Calendar.getInstance picks up the JVM default zone, which initDefaultTimezone may have
        // replaced.
        cal = Calendar.getInstance();
        cal.setTime(javaDate);
    }


    /**
     * Sets the current default time zone for the Calrira framework.  This
     * seems like a call that shouldn't appear, but it's needed for two
     * reasons:  1)  The default time zone is obtained by Calendar.getInstance()
     * and we want to avoid having the program ask the user for a timezone
     * at startup, and 2)  Since the Julian dates must be calculated at a
     * reference date and cached, we need to preserve that reference date
     * across runs.
     */
    public static void initDefaultTimezone(TimeZone tz) {
        // This must come before refCal is built, because Calendar.getInstance reads the default
        // zone set here. The change is JVM-wide.
        TimeZone.setDefault(tz);

        refCal = Calendar.getInstance();
        // clear() drops the current time's milliseconds and other fields, so refCal is exactly
        // local noon.
        refCal.clear();
        refCal.set(refYear,0,1,12,0,0);  // Noon, 1 January
        // refCal is local noon, not GMT noon. In GMT this is 2451545, but in a zone at UTC+1 it is
        // 2451545 - 1/24. refCal and refJulian must always come from the same call.
        refJulian = calculateJulian(refCal);
    }


    /**
     * Converts this CalriraDate to a java Date.
     */
    Date getDate() {
        // Only the Julian constructor leaves cal null; the result is cached in cal.
        if (cal == null) {
            // Only the Julian date is known; calculate the Calendar.
            cal = calculateCalendar(julian);
            return cal.getTime();
        } else {
            return cal.getTime();
        }
    }


    /**
     * Gets a number representing Julian days, calculating and caching it
     * if necessary.
     */
    public CalriraReal getJulian() {
        // Once cached, this is never recomputed, even if the Calendar given to the constructor is
        // later changed by its holder.
        if (julian != null) {
            return julian;
        } else {
            julian = calculateJulian(cal);
            return julian;
        }
    }


    /**
     * This finds the Julian date of a Calendar.  The Julian date is the number
     * of days since (01 Jan -4713 12:00).
     *
     * This must be careful because it may have been called to initialize
     * refJulian!
     */
    public static CalriraReal calculateJulian(final Calendar cal) {

        final int era   = cal.get(Calendar.ERA);    // BC or AD
        int year                                    // year in era
                        = cal.get(Calendar.YEAR);
        final int month = cal.get(Calendar.MONTH) + 1;  // 1-based
        final int date  = cal.get(Calendar.DATE);
        final int hour  = cal.get(Calendar.HOUR_OF_DAY);
        final int min   = cal.get(Calendar.MINUTE);
        final int sec   = cal.get(Calendar.SECOND);
        final int ms    = cal.get(Calendar.MILLISECOND);

        // MS offset from GMT, including DST offset if daylight time applies
        int tzOffset = cal.get(Calendar.ZONE_OFFSET);
        // Daylight time is tested at this date's own instant, not at the current time.
        if (cal.getTimeZone().inDaylightTime(cal.getTime()))
            tzOffset += cal.get(Calendar.DST_OFFSET);


        // These year numbers have to be fixed because in the Calendar class
        // BC dates have year numbers counted backward (there is no year 0).
        if (era == GregorianCalendar.BC) {
            // 2 BC becomes -1, so years run without a gap across the era boundary.
            year = 1-year;  // 1 BC = year 0
        }


        // Gregorian isn't defined if we're before the switchover date.
        // Earlier dates are converted assuming a pure Julian calendar all
        // the way back.
        final boolean isGregorian;
        // A GregorianCalendar local day before the day of its change uses the Julian formulas, as
        // the Calendar's own fields do. Any other Calendar type is treated as Gregorian.
        if (cal instanceof GregorianCalendar)
            isGregorian = Math.floorDiv(cal.getTimeInMillis() + tzOffset, MS_IN_DAY)
                    >= Math.floorDiv(((GregorianCalendar) cal).getGregorianChange().getTime(), MS_IN_DAY);
        else
            isGregorian = true;


        // This is 1 for January and February and 0 otherwise, so the year counts from March and
        // leap day falls at its end.
        final int flooredMonth = (14-month)/12;
        final int y = year+4800-flooredMonth;               //  Shift origin to -4800, March 1
        // m counts months from March: March is 0, January is 10, February is 11.
        final int m = month+12*flooredMonth-3;

        int julianDayNumber;                                // Doesn't include hours, minutes, etc.


        // Negative y requires special handling since integer division rounds
        // toward zero, which would put the century boundaries in the wrong
        // place.  The offsets below make the division round down instead.

        // For Gregorian ...
        if (isGregorian) {

            if (y >= 0) {
                // For 1 January 2000: y = 6799, m = 10, (153*10+2)/5 = 306, and the total is
                // 2451545. This is the day number whose noon falls on this date.
                julianDayNumber
                        = date
                        + (153*m+2)/5
                        + 365*y
                        + y/4
                        - y/100
                        + y/400
                        - 32045;
            } else {
                // For y = -1, y/4 would give 0, but (y-3)/4 gives -1, the floor.
                julianDayNumber
                        = date
                        + (153*m+2)/5
                        + 365*y
                        + (y-3)/4
                        - (y-99)/100
                        + (y-399)/400
                        - 32045;
            }

        } else {

            // ... and for Julian

            if (y >= 0)
                julianDayNumber = date + (153*m+2)/5 + 365*y + y/4 - 32083;
            else
                julianDayNumber = date + (153*m+2)/5 + 365*y + (y-3)/4 - 32083;
        }


        // The time of day in milliseconds, relative to noon GMT.  Exact
        // integer arithmetic is used so that floating point errors don't
        // amount to several seconds.
        final int msFromNoonGMT
            = hour*MS_IN_HOUR
            + min*60*1000
            + sec*1000
            + ms
            - tzOffset                                  // Subtract offset from GMT to convert local time to GMT
            - MS_IN_HALF_DAY;                           // Julian days begin at noon


        try {
            // This may be negative. For example, 00:00 GMT gives -1/2, so 1 January 2000 at
            // midnight GMT is 2451544.5.
            CalriraReal fp = CalriraRational.construct(msFromNoonGMT, MS_IN_DAY);

            Numeric result = NumericMath.add(CalriraInteger.construct(julianDayNumber), fp);
            // A non-real sum falls through to the floating-point approximation below.
            if (result.isReal())
                return (CalriraReal)result;
        }
        catch (NumericException e) {
            System.err.println("CalendarDate.calculateJulian:  Unexpected numeric exception:\n "
                                                                            + e.getMessage());
        }

        // If the exact numeric computations fail, fall back to a simple
        // floating-point approximation.

        System.err.println("Falling back to dumb Julian day calculation.  " +
                           "This should be considered a bug.");

        double result = 0.0;

        // Whole days, from the integer day number computed above
        result += julianDayNumber;

        // Fraction of a day relative to noon GMT, corrected by the time zone offset
        result += (double) msFromNoonGMT / MS_IN_DAY;

        // Only this fallback returns an inexact CalriraFloat; the normal path returns an integer
        // plus an exact rational.
        return new CalriraFloat(result);
    }


    /**
     * Calculate the Gregorian Calendar equivalent of this particular Julian date.
     */
    public static Calendar calculateCalendar(final CalriraReal julian) {

        try {
            // The number of Julian days since our reference date
            final double daysSinceRef
                    = NumericMath.subtract(julian, refJulian).doubleValue();

            // Interpolate milliseconds since reference date
            Calendar result = (Calendar) refCal.clone();
            // This assumes refJulian was computed from refCal. One day after refJulian gives
            // refCal's time plus 86400000 ms. The clone keeps refCal's time zone.
            result.setTimeInMillis(Math.round((daysSinceRef*MS_IN_DAY) + refCal.getTimeInMillis()));
            return result;
        }
        catch (NumericException e) {
            System.err.println("CalendarDate.calculateCalendar: Somehow got a numeric exception:\n " + e);
            // Callers get null on numeric failure.
            return null;
        }
    }



    /**
     * Returns a clone of the reference Calendar object, which is
     * set to YEAR 2000, January, 1, 12:00.
     */
    public static Calendar cloneRefCal() {
        // A clone is returned, so callers cannot change the shared reference calendar.
        return (Calendar) refCal.clone();
    }



    /**
     * Self-test that prints computed values beside known Julian dates and round-trips each through
     * calculateCalendar.
     */
    public static void main(String[] args) {

        DateFormat format = new SimpleDateFormat(
                "G yyyy-MM-dd hh:mm:ss.SSS a (E) zzzz");

        System.out.println("Calculated  Correct");

        // A GMT calendar makes the expected values apply with no zone offset.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));   // Test with Julian days at GMT

        cal.clear(); cal.set(1993,0,1,12,0,0);  // New Years Day, 1993, Noon
        CalriraReal jd = calculateJulian(cal);
        System.out.println(jd.toString() + "\n2448989 (should match this)");
        System.out.println(format.format(cal.getTime()));
        System.out.println(format.format(calculateCalendar(jd).getTime()));

        cal.clear(); cal.set(2000,0,1,12,0,0);  // New Years Day, 2000, Noon
        CalriraReal jd0 = calculateJulian(cal);
        System.out.println(jd0.toString() + "\n2451545 (should match this)");
        System.out.println(format.format(cal.getTime()));
        System.out.println(format.format(calculateCalendar(jd0).getTime()));

        cal = Calendar.getInstance();  // Now
        jd = calculateJulian(cal);
        System.out.println("Now is " + jd.toString());
        System.out.println(format.format(cal.getTime()));
        System.out.println(format.format(calculateCalendar(jd).getTime()));

        cal = Calendar.getInstance();  // Now
        jd = calculateJulian(cal);
        System.out.println("Now is " + jd.toString());
        DateFormat localFormat = (DateFormat) format.clone();
        // Only the display zone changes; the instant being converted is the same.
        localFormat.setTimeZone(TimeZone.getTimeZone("America/Indianapolis"));  // Eastern Time
        System.out.println(localFormat.format(cal.getTime()));
        System.out.println(localFormat.format(calculateCalendar(jd).getTime()));

        // Year 1 lies before the Gregorian change, so this exercises the Julian-calendar branch.
        cal.clear(); cal.set(1,0,1,12,0,0);  // New Years Day, year 1, noon
        CalriraReal jdY1 = calculateJulian(cal);
        System.out.println(format.format(cal.getTime()));
        System.out.println(format.format(calculateCalendar(jdY1).getTime()));
        System.out.println(jdY1.toString());

        // The lenient calendar reads year 0 as 1 BC, which exercises the BC era branch.
        cal.clear(); cal.set(0,11,31,12,0,0);  // New Years Eve, year 0
        System.out.println(format.format(cal.getTime()));
        CalriraReal jdY0 = calculateJulian(cal);
        System.out.println(format.format(calculateCalendar(jdY0).getTime()));
        System.out.println(jdY0.toString());

    }
}
