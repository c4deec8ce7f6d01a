package calrira.date;

import calrira.numeric.CalriraFloat;
import calrira.numeric.CalriraReal;

/**
 *  A CalendarDate made from a Julian date (a number of days) rather than
 *  from a Calendar, as by JD[x], MJD[x], JDE[x] and the "JD x" date literal.
 */

public class JulianDate extends CalendarDate {

    /**
     * Construct the date with the given (exact or inexact) Julian date.
     */
    public JulianDate(CalriraReal julian) {
        super(julian);
    }


    /**
     * Construct the date with the given floating point Julian date.
     */
    public JulianDate(double julian) {
        super(new CalriraFloat(julian));
    }
}
