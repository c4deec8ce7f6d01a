package calrira.date;

import calrira.expr.Environment;
import calrira.numeric.CalriraInteger;
import calrira.numeric.CalriraRational;
import calrira.numeric.CalriraReal;
import calrira.numeric.NumericException;
import calrira.numeric.NumericMath;
import calrira.numeric.RealInterval;
import calrira.numeric.Numeric;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.TimeZone;

/**
 *  Supplies the formatters "JD" (Julian date) and "MJD" (modified Julian
 *  date), as in "now[] -> JD".  They write "JD 2451545.5", which parses
 *  back through JulianDateParser.  Julian dates are counted in UT, so the
 *  time zone is ignored.
 */

public class JulianDateFormatterSource implements CalriraDateFormatterSource {

    /**
     * The Julian date of MJD 0, 2400000.5 (17 November 1858, 00:00 GMT).
     */
    public final static CalriraReal MJDOffset;

    /**
     * Decimal places written; 9 keep a millisecond (1.16e-8 days) exact.
     */
    private final static int PLACES = 9;

    static {
        CalriraReal offset;
        try {
            offset = CalriraRational.construct(4800001, 2);
        }
        catch (NumericException e) {
            throw new IllegalStateException("JulianDateFormatterSource: " + e);
        }
        MJDOffset = offset;
    }

    private final static CalriraDateFormatter JD = new JulianFormatter("JD", null);
    private final static CalriraDateFormatter MJD = new JulianFormatter("MJD", MJDOffset);


    public CalriraDateFormatter getFormatter(String name) {
        if ("JD".equals(name))
            return JD;
        if ("MJD".equals(name))
            return MJD;
        return null;
    }


    /**
     * Writes a real number in plain decimal notation, rounded to PLACES
     * decimals with trailing zeros removed.
     */
    static String formatNumber(CalriraReal x) throws NumericException {
        BigDecimal bd;
        if (x instanceof CalriraInteger)
            bd = new BigDecimal(((CalriraInteger) x).getBigInt());
        else if (x instanceof CalriraRational)
            bd = new BigDecimal(((CalriraRational) x).getNumerator().getBigInt())
                    .divide(new BigDecimal(((CalriraRational) x).getDenominator().getBigInt()),
                            PLACES, RoundingMode.HALF_EVEN);
        else
            bd = NumericMath.getBigDecimalValue(x);

        bd = bd.setScale(PLACES, RoundingMode.HALF_EVEN).stripTrailingZeros();
        if (bd.scale() < 0)
            bd = bd.setScale(0);
        return bd.toPlainString();
    }


    /**
     * Formats dates as their Julian date less an offset, after a prefix.
     */
    private static class JulianFormatter implements CalriraDateFormatter {

        private String prefix;
        private CalriraReal offset;   // null for none

        JulianFormatter(String prefix, CalriraReal offset) {
            this.prefix = prefix;
            this.offset = offset;
        }

        public String format(CalriraDate date, TimeZone tz, Environment env) {
            if (date instanceof NegativeJulianDate)
                return "-" + format(((NegativeJulianDate) date).getDate(), tz, env);

            try {
                Numeric jd = date.getJulian();
                if (offset != null)
                    jd = NumericMath.subtract(jd, offset);

                if (jd.isInterval()) {
                    RealInterval r = (RealInterval) jd;
                    return "[" + prefix + " " + formatNumber(r.getLower()) + ", "
                            + ((r.getMain() == null) ? "" : prefix + " " + formatNumber(r.getMain()) + ", ")
                            + prefix + " " + formatNumber(r.getUpper()) + "]";
                }
                return prefix + " " + formatNumber((CalriraReal) jd);
            }
            catch (NumericException e) {
                return ((offset == null) ? prefix : "JD") + " " + date.getJulian();
            }
        }
    }
}
