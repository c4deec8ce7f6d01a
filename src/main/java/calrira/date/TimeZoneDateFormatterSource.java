package calrira.date;

import calrira.expr.Environment;

import java.util.TimeZone;

/**
 *  Supplies a formatter for every time zone name, as in
 *  "now[] -> \"Asia/Tokyo\"": the date is written with the Environment's
 *  output date formatter in that zone.
 */

public class TimeZoneDateFormatterSource implements CalriraDateFormatterSource {

    public CalriraDateFormatter getFormatter(String name) {
        final TimeZone zone = TimeZoneSource.getTimeZone(name);
        if (zone == null)
            return null;

        return new CalriraDateFormatter() {
            public String format(CalriraDate date, TimeZone tz, Environment env) {
                return env.getOutputDateFormatter().format(date, zone, env);
            }
        };
    }
}
