package calrira.date;

import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 *  Looks up time zones by name.  The names are Java's time zone IDs
 *  ("America/New_York", "UTC", "PST", ...) and custom offsets such as
 *  "GMT+5" or "GMT-08:00".  Unlike TimeZone.getTimeZone, an unknown name
 *  gives null rather than GMT.
 */

public class TimeZoneSource {

    /**
     * The IDs Java knows, built on first use.
     */
    private static Set<String> ids = null;

    private final static Pattern CUSTOM = Pattern.compile("GMT[-+]\\d{1,2}(:?\\d\\d)?");

    private static synchronized Set<String> getIDs() {
        if (ids == null)
            ids = new HashSet<String>(Arrays.asList(TimeZone.getAvailableIDs()));
        return ids;
    }


    /**
     * Returns the time zone of the given name, or null when unknown.
     */
    public static TimeZone getTimeZone(String name) {
        if (name == null)
            return null;
        if (getIDs().contains(name) || CUSTOM.matcher(name).matches()) {
            TimeZone tz = TimeZone.getTimeZone(name);
            // A custom offset out of range comes back as plain GMT.
            if (!tz.getID().equals("GMT") || name.equals("GMT"))
                return tz;
        }
        return null;
    }


    /**
     * Returns the names of all known time zones (Java's IDs).
     */
    public static Enumeration<String> getTimeZoneNames() {
        return Collections.enumeration(Arrays.asList(TimeZone.getAvailableIDs()));
    }
}
