package calrira.date;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

/**
 *  Parses date literals with a list of date input formats, each a
 *  java.text.SimpleDateFormat pattern (English names, strict: "2001-02-30"
 *  is refused) that must match the whole trimmed literal.  The formats are
 *  tried in the order they were added.
 *  <p>
 *  A pattern without year takes the current year; one without any date
 *  fields (such as "h:mm a" for "2:35 pm") takes today's date.  Times are in
 *  the default time zone unless the pattern reads a zone (z, Z, X), or the
 *  literal ends in a time zone name known to TimeZoneSource, as in
 *  "2001-01-01 12:00 Asia/Tokyo".
 */

public class SimpleDateParser implements DateParser {

    private String name;

    private Vector<SimpleDateFormat> formats = new Vector<SimpleDateFormat>();

    /** For each format: does it read a year, does it read a date. */
    private Vector<boolean[]> fields = new Vector<boolean[]>();


    public SimpleDateParser(String name) {
        this.name = name;
    }


    public String getName() {
        return name;
    }


    /**
     * Adds a date input format, a java.text.SimpleDateFormat pattern.  An
     * invalid pattern is reported and ignored.
     */
    public synchronized void addFormat(String pattern) {
        SimpleDateFormat f;
        try {
            f = new SimpleDateFormat(pattern, Locale.US);
        }
        catch (IllegalArgumentException e) {
            System.err.println("Invalid date input format \"" + pattern + "\": " + e.getMessage());
            return;
        }
        f.setLenient(false);

        // Pattern letters outside quotes
        StringBuffer letters = new StringBuffer();
        boolean quoted = false;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c == '\'')
                quoted = !quoted;
            else if (!quoted && ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')))
                letters.append(c);
        }
        String l = letters.toString();
        boolean hasYear = l.matches(".*[yYu].*");
        boolean hasDate = hasYear || l.matches(".*[MLdDwW].*");

        formats.addElement(f);
        fields.addElement(new boolean[] { hasYear, hasDate });
    }


    public synchronized CalriraDate parse(String input) {
        String s = input.trim();
        if (s.length() == 0)
            return null;

        CalriraDate result = parse(s, TimeZone.getDefault());
        if (result == null) {
            // Perhaps the literal ends with a time zone name.
            int space = s.lastIndexOf(' ');
            if (space > 0) {
                TimeZone tz = TimeZoneSource.getTimeZone(s.substring(space + 1));
                if (tz != null)
                    result = parse(s.substring(0, space).trim(), tz);
            }
        }
        return result;
    }


    /**
     * Tries every format on s, reading times in the zone tz.
     */
    private CalriraDate parse(String s, TimeZone tz) {
        int i, n = formats.size();

        for (i = 0; i < n; i++) {
            SimpleDateFormat f = formats.elementAt(i);
            // Set each time: parsing a zone name changes the format's zone.
            f.setTimeZone(tz);
            ParsePosition pos = new ParsePosition(0);
            boolean[] has = fields.elementAt(i);
            String t = s;
            SimpleDateFormat g = f;
            if (has[1] && !has[0]) {
                // Parse in the current year, so that February 29 is accepted in a leap year.
                g = (SimpleDateFormat) f.clone();
                g.applyPattern(f.toPattern() + " yyyy");
                t = s + " " + Calendar.getInstance(tz).get(Calendar.YEAR);
            }
            Date d = g.parse(t, pos);

            if (d != null && pos.getIndex() == t.length()) {
                Calendar cal = Calendar.getInstance(tz);
                cal.setTime(d);

                if (!has[1]) {
                    Calendar now = Calendar.getInstance(tz);
                    cal.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DATE));
                } else if (!has[0]) {
                    cal.set(Calendar.YEAR, Calendar.getInstance(tz).get(Calendar.YEAR));
                }
                return new CalendarDate(cal);
            }
        }

        return null;
    }
}
