package calrira.date;

import calrira.numeric.CalriraReal;
import calrira.numeric.Interval;
import calrira.numeric.NotImplementedException;
import calrira.numeric.Numeric;
import calrira.numeric.NumericException;
import calrira.numeric.RealInterval;
import calrira.numeric.RealMath;

/**
 *  This is almost exactly the same as RealInterval, but it's subtyped
 *  for dates instead.
 *
 *  A DateInterval contains a lower and upper bound (the outer bounds
 *  of the interval) and an optional 'main' value which should lie
 *  inside that interval.  The main value indicates the 'default' value
 *  if one is needed to indicate a single representative value of the
 *  interval.
 *
 *  The ctors for this try to keep an extra level of indirection from
 *  occuring if possible.  For example, if the bounds are equal and
 *  intervals are collapsed, no DateInterval is created but a single
 *  date is returned since the interval is degenerate.
 *
 */

public class DateInterval implements CalriraDate, Interval<CalriraDate> {

    /**
     * The lower bound on this interval.
     */
    private CalriraDate lower;


    /**
     * The upper bound of this interval.
     */
    private CalriraDate upper;

    /**
     * The main (i.e. default or typical) value or null if none was
     * specified.
     */
    private CalriraDate main;



    /**
     * Conversion constructor from a RealInterval.
     */
    public DateInterval(RealInterval ri) {

        // A null main stays null. The bounds are used as given, with no reordering or range check
        // here.
        lower = new CalendarDate(ri.getLower());
        if (ri.getMain() != null)
            main = new CalendarDate(ri.getMain());
        upper = new CalendarDate(ri.getUpper());
    }



    /**
     * This is private so we don't create nonsense by mistake.
     */
    private DateInterval(CalriraDate lower, CalriraDate upper) {
        // This does not check order; callers must pass lower at or below upper.
        this.lower = lower;
        this.upper = upper;
        this.main = null;
    }


    /**
     * This is private so we don't create nonsense by mistake.
     */
    private DateInterval(CalriraDate lower, CalriraDate main, CalriraDate upper) {
        // This does not check order; callers must pass lower <= main <= upper.
        this.lower = lower;
        this.main = main;
        this.upper = upper;
    }


    /**
     * Construct a DateInterval from the specified bounds.  This
     * makes the specified interval match the canonical form which has the
     * following properties:
     * <p>
     * <li> The lower bound is always numerically at or below the higher
     * bound.
     */
    public static CalriraDate construct(CalriraDate lower, CalriraDate upper) {

        // Only -1, 0 and 1 are handled; any other comparison result returns null.
        int compare = DateMath.compare(lower, upper);
        switch (compare) {
            case 0:
                // When collapsing, the caller gets lower itself, not a new object.
                if (RealInterval.getCollapseIntervals())
                    return lower;  // Makes another reference to lower or upper.
                // Note fall-through for non-collapsed intervals
            case -1:
                return new DateInterval(lower, upper);
            case 1:
                // Reversed bounds are swapped into order.
                return new DateInterval(upper, lower);
            default:
                return null;
        }
    }



    /**
     * Construct a DateInterval from the specified bounds and main
     * value.  This makes the specified interval match the canonical form
     * which has the following properties:
     * <p>
     * <li> The lower bound is always numerically at or below the main
     * bound and remains at or below the higher bound.
     * <li> The main bound is always numerically at or below the higher
     * bound.
     * <li> If lower==mean==higher and intervals are collapsed, the
     * original date is returned instead of a DateInterval.
     */
    public static CalriraDate construct(CalriraDate lower, CalriraDate main,
                                   CalriraDate upper) throws NumericException {

        // A null main is treated exactly like the two-bound form.
        if (main == null) {

            return construct(lower, upper);  // Main isn't really specified

        } else {

            final CalriraDate low, high;

            // First, we sort the low and high values
            int compare = DateMath.compare(lower, upper);
            switch (compare) {

                case 0:
                    // The lower and upper bounds are equal.  This means that main
                    // must also be equal or it is an error condition.
                    if (DateMath.compare(lower, main) != 0)
                        throw new NotImplementedException("DateInterval::construct: " +
                                                          "main value does not lie " +
                                                          "between bounds", true);
                    // Without collapsing, all three equal dates are kept as a degenerate interval.
                    if (!RealInterval.getCollapseIntervals())
                        return new DateInterval(lower, main, upper);
                    return lower;


                case 1:
                    low = upper;
                    high = lower;
                    break;


                case -1:
                    low = lower;
                    high = upper;
                    break;

                default:
                    // Any comparison result other than -1, 0 or 1 is rejected here.
                    throw new NotImplementedException("DateInterval::construct: " +
                                                      "compare returned invalid " +
                                                      "value " + compare, true);
            }


            // Check that main lies between low and high
            if ((DateMath.compare(low, main) > 0) ||
                (DateMath.compare(main, high) > 0))
                throw new NotImplementedException("DateInterval::construct: " +
                                                  "main value does not lie " +
                                                  "between bounds", true);
            
            // This is reached only when low <= main <= high. A main equal to either bound is
            // accepted.
            return new DateInterval(low, main, high);
        }
    }


    /**
     * Construct a DateInterval from the specified bounds.  This
     * makes the specified interval match the canonical form which has the
     * following properties:
     * <p>
     * <li> The lower bound is always numerically at or below the higher
     * bound.
     */
    public static CalriraDate construct(Numeric lower, Numeric upper)
          throws NumericException {

        // The casts below rely on this check; a non-real bound throws instead.
        if (!lower.isReal() || !upper.isReal())
            throw new NotImplementedException("DateInterval.construct passed " +
                                              "non-real values.", true);

        return construct((CalriraReal) lower, (CalriraReal) upper);
    }


    /**
     * Construct a DateInterval from the specified bounds and optional
     * main value.  This makes the specified interval match the canonical
     * form which has the following properties:
     * <p>
     * <li> The lower bound is always numerically at or below the higher
     * bound.
     */
    public static CalriraDate construct(Numeric lower, Numeric main, Numeric upper)
          throws NumericException {

        // Main may be null. Then only the bounds are checked, and the null passes through to the
        // two-bound form.
        if (!lower.isReal() || !upper.isReal() ||
            ((main != null) && !main.isReal()))
            throw new NotImplementedException("DateInterval.construct passed " +
                                              "non-real values.", true);

        return construct((CalriraReal) lower, (CalriraReal) main, (CalriraReal) upper);
    }



    /**
     * Construct a DateInterval from the specified bounds.  This
     * makes the specified interval match the canonical form which has the
     * following properties:
     * <p>
     * <li> The lower bound is always numerically at or below the higher
     * bound.
     * <li> If lower==higher and intervals are collapsed, a single date
     * is returned instead of a DateInterval.
     */
    public static CalriraDate construct(CalriraReal lower, CalriraReal upper)
          throws NumericException {

        final CalriraDate result;
        // The result is null when compare returns anything but -1, 0 or 1.
        switch (RealMath.compare(lower, upper)) {

            case 0:
                // Equal bounds collapse to one CalendarDate built from lower.
                if (RealInterval.getCollapseIntervals()) {
                    result = new CalendarDate(lower);
                    break;
                }
                // Note fall-through if intervals are not getting collapsed.

            case -1:
                // Each bound gets its own CalendarDate; its Calendar is computed only when needed.
                result = new DateInterval(new CalendarDate(lower), new CalendarDate(upper));
                break;

            case 1:
                result = new DateInterval(new CalendarDate(upper), new CalendarDate(lower));
                break;

            default:
                result = null;
                break;
        }

        return result;
    }


    /**
     * Construct a DateInterval from the specified bounds and main
     * value.  This makes the specified interval match the canonical form
     * which has the following properties:
     * <p>
     * <li> The lower bound is always numerically at or below the main
     * bound and remains at or below the higher bound.
     * <li> The main bound is always numerically at or below the higher
     * bound.
     * <li> If lower==mean==higher, a single date is returned
     * instead of a DateInterval.
     */
    public static CalriraDate construct(CalriraReal lower, CalriraReal main,
                                   CalriraReal upper) throws NumericException {

        final CalriraDate result;

        if (main == null) {

            result = construct(lower, upper);  // Main isn't really specified

        } else {

            final CalriraReal low, high;

            // First, we sort the low and high values
            int compare = RealMath.compare(lower, upper);
            switch (compare) {

                case 0:
                    // The lower and upper bounds are equal.  This means that main
                    // must also be equal or it is an error condition.
                    if (RealMath.compare(lower, main) == 0)
                    {
                        // Equal bounds and main always give a single date here, whether or not
                        // interval collapsing is on.
                        return new CalendarDate(lower);
                    } else {
                        throw new NotImplementedException("DateInterval::construct: " +
                            "main value does not lie " +
                            "between bounds", true);
                    }

                case 1:
                    low = upper;
                    high = lower;
                    break;

                case -1:
                    low = lower;
                    high = upper;
                    break;

                default:
                    throw new NotImplementedException("DateInterval::construct: " +
                        "compare returned invalid " +
                        "value " + compare, true);
            }


            // Check that main lies between low and high
            if ((RealMath.compare(low, main) > 0) ||
                (RealMath.compare(main, high) > 0))
                throw new NotImplementedException("DateInterval::construct: " +
                    "main value does not lie " +
                    "between bounds", true);

            // Main is stored between the bounds in the same order as the checks above.
            result = new DateInterval(new CalendarDate(low), new CalendarDate(main), new CalendarDate(high));
        }

        return result;
    }

    //----------------------------------------------------------------
    // Interval implementation below


    public CalriraDate getLower() {
        return lower;
    }


    public CalriraDate getUpper() {
        return upper;
    }


    /**
     * Null when no main value was given.
     */
    public CalriraDate getMain() {
        return main;
    }



    //-------------------------------------------------------------------
    // CalriraDate implementation below

    /**
     * Returns the Julian dates of the bounds (and main value, if any) as
     * a RealInterval, or null if that fails.
     */
    public Numeric getJulian() {
        try {
            // The main value is included only when one was given.
            return (main==null) ? RealInterval.construct(lower.getJulian(),
                                                         upper.getJulian()) :
                                  RealInterval.construct(lower.getJulian(),
                                                         main.getJulian(),
                                                         upper.getJulian());
        }
        catch (NumericException e) {
            // Callers get null when the RealInterval cannot be built.
            System.err.println("DateInterval.getJulian threw error: " + e);
        }
        return null;
    }
}
