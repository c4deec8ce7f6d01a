package calrira.date;

import calrira.numeric.Numeric;

/**
 *  A negated date, as made by "-d".  It can only be summed with an ordinary
 *  date, so that a + (-b) becomes DateMath.subtract(a, b), the time between
 *  them.  The sign is carried by the type: getJulian() returns the Julian
 *  date of the date that was negated.
 */

public class NegativeJulianDate implements CalriraDate {

    /**
     * The date that was negated.
     */
    private CalriraDate date;


    /**
     * Construct the negation of the date.
     */
    public NegativeJulianDate(CalriraDate date) {
        this.date = date;
    }


    /**
     * Returns the negation of the date: a NegativeJulianDate for an
     * ordinary date and the original date for a NegativeJulianDate.
     */
    public static CalriraDate negate(CalriraDate date) {
        if (date instanceof NegativeJulianDate)
            return ((NegativeJulianDate) date).getDate();
        return new NegativeJulianDate(date);
    }


    /**
     * Returns the date that was negated.
     */
    public CalriraDate getDate() {
        return date;
    }


    /**
     * Returns the Julian date of the date that was negated.
     */
    public Numeric getJulian() {
        return date.getJulian();
    }
}
