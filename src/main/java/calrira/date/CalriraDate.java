package calrira.date;

import calrira.numeric.Numeric;

/**
 *  The interface of every date seen within Calrira.  A date is known by its
 *  Julian date, the number of days since (01 Jan -4713 12:00 GMT); for a
 *  DateInterval that number is a RealInterval.
 */

public interface CalriraDate {

    /**
     * Returns the Julian date of this date.
     */
    public Numeric getJulian();
}
