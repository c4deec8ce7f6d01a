package calrira.date;

import calrira.numeric.CalriraFloat;
import calrira.numeric.CalriraReal;
import calrira.numeric.Numeric;
import calrira.numeric.NumericException;
import calrira.numeric.NumericMath;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *  Parses date literals given as Julian dates, "JD 2451545" or
 *  "MJD 51544.5" (letters in any case, space optional).  The number is
 *  read exactly.  This is the form the "JD" and "MJD" formatters write.
 */

public class JulianDateParser implements DateParser {

    private final static Pattern JULIAN = Pattern.compile(
            "(M?JD)\\s*([-+]?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][-+]?\\d+)?)",
            Pattern.CASE_INSENSITIVE);

    public String getName() {
        return "Julian date parser";
    }


    public CalriraDate parse(String input) {
        Matcher m = JULIAN.matcher(input.trim());
        if (!m.matches())
            return null;

        try {
            Numeric jd = NumericMath.getCalriraRationalValue(new CalriraFloat(m.group(2)));
            if (m.group(1).length() == 3)   // MJD
                jd = NumericMath.add(jd, JulianDateFormatterSource.MJDOffset);
            return new JulianDate((CalriraReal) jd);
        }
        catch (NumericException e) {
            return null;
        }
        catch (ArithmeticException e) {   // exponent out of range
            return null;
        }
    }
}
