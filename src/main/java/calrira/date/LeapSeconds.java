package calrira.date;

import calrira.numeric.CalriraFloat;
import calrira.numeric.CalriraInteger;
import calrira.numeric.CalriraReal;

/**
 *  The difference TAI - UTC in seconds, from the table of the IERS / USNO
 *  (tai-utc.dat).  From 1961 to 1971 UTC ran at an offset rate, so the
 *  difference is a linear function of the date; since 1972 it changes by
 *  whole leap seconds.  Before 1961 (when UTC began) the result is 0.
 */

public class LeapSeconds {

    /**
     * Modified Julian dates (UTC midnight) from which each row applies.
     */
    private final static int[] START_MJD = {
        37300, 37512, 37665, 38334, 38395, 38486, 38639, 38761, 38820, 38942, 39004, 39126, 39887,
        41317, 41499, 41683, 42048, 42413, 42778, 43144, 43509, 43874, 44239, 44786, 45151, 45516,
        46247, 47161, 47892, 48257, 48804, 49169, 49534, 50083, 50630, 51179, 53736, 54832, 56109,
        57204, 57754
    };

    /**
     * Before 1972: TAI-UTC = OFFSET + (MJD - BASE_MJD) * RATE seconds.
     */
    private final static double[] OFFSET = {
        1.4228180, 1.3728180, 1.8458580, 1.9458580, 3.2401300, 3.3401300, 3.4401300,
        3.5401300, 3.6401300, 3.7401300, 3.8401300, 4.3131700, 4.2131700
    };
    private final static int[] BASE_MJD = {
        37300, 37300, 37665, 37665, 38761, 38761, 38761, 38761, 38761, 38761, 38761, 39126, 39126
    };
    private final static double[] RATE = {
        0.001296, 0.001296, 0.0011232, 0.0011232, 0.001296, 0.001296, 0.001296,
        0.001296, 0.001296, 0.001296, 0.001296, 0.002592, 0.002592
    };

    /**
     * TAI-UTC of the first row from 1972 on; each later row adds a second.
     */
    private final static int SECONDS_1972 = 10;

    private final static double MJD_OFFSET = 2400000.5;


    /**
     * Returns TAI - UTC, in seconds, at the given Julian date (UTC): an
     * integer from 1972 on, a float from 1961 to 1971, 0 before.
     */
    public static CalriraReal getTAIMinusUTC(CalriraReal jd) {
        double mjd = jd.doubleValue() - MJD_OFFSET;

        int i = START_MJD.length - 1;
        while (i >= 0 && mjd < START_MJD[i])
            i--;

        if (i < 0)
            return CalriraInteger.construct(0);
        if (i < OFFSET.length)
            return new CalriraFloat(OFFSET[i] + (mjd - BASE_MJD[i]) * RATE[i]);
        return CalriraInteger.construct(SECONDS_1972 + i - OFFSET.length);
    }
}
