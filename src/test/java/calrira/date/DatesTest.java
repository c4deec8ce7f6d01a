/*
 * Runs date expressions through an Interpreter and compares the text each one produces. check
 * takes the expected result first and the program second, and fails takes the program and a piece
 * of the error. setUp sets the default zone for date literals before making the interpreter, and
 * tearDown restores the zone that was default before. Results therefore do not depend on the
 * machine's zone, and later tests see the earlier zone.
 */
package calrira.date;

import static org.junit.Assert.assertEquals;

import calrira.Interpreter;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Dates as a user writes them; date literals are read in America/New_York. */
public class DatesTest {
    /**
     * Holds the JVM default from setUp so tearDown can restore it, including after a test calls
     * setDefaultTimezone.
     */
    private TimeZone saved;
    private Interpreter i;

    @Before
    public void setUp() {
        saved = TimeZone.getDefault();
        // Set before the Interpreter is built, so literals without an explicit zone are read in
        // this zone.
        CalendarDate.initDefaultTimezone(TimeZone.getTimeZone("America/New_York"));
        i = new Interpreter();
    }

    @After
    public void tearDown() {
        CalendarDate.initDefaultTimezone(saved);
    }

    @Test
    public void literalsFormatStatementsAndParseDate() throws Exception {
        // -0500 is five hours behind UTC, so 12:34:56.789 becomes 17:34:56.789 UTC.
        i.check("2024-03-10 17:34:56.789 UTC", "#2024-03-10 12:34:56.789 -0500# -> \"UTC\"");
        // Without a zone the literal is read in New York. That afternoon is after the spring
        // change, four hours behind UTC, giving 16:34.
        i.check("2024-03-10 16:34:00.000 UTC", "#March 10, 2024 12:34# -> \"UTC\"");
        // Tokyo is nine hours ahead, so noon there is 03:00 UTC.
        i.check("2024-03-10 03:00:00.000 UTC", "#2024-03-10 12:00 Asia/Tokyo# -> \"UTC\"");
        // The .5 in MJD 51544.5 is half a day after that day's midnight, hence 12:00 UTC.
        i.check("2000-01-01 12:00:00.000 UTC", "#MJD 51544.5# -> \"UTC\"");
        // An impossible day of the month is returned as its own text rather than rolled into
        // another date.
        i.check("#2024-02-30#", "#2024-02-30#");
        // ### ... ### sets the pattern for reading literals. The literal is then midnight in New
        // York, which is 05:00 UTC.
        i.check("2024-03-10 05:00:00.000 UTC", "### dd.MM.yyyy ###\n#10.03.2024# -> \"UTC\"");
        // The dd.MM.yyyy input pattern from the previous check still applies on this interpreter.
        // parseDate reads the trimmed string with it, and the ## ... ## output pattern prints
        // midnight EST.
        i.check("2024/03/10 00:00 EST", "## yyyy/MM/dd HH:mm zzz ##\nparseDate[\" 10.03.2024 \"]");
        // Text that cannot be parsed gives undef, not an error.
        i.check("undef", "parseDate[\"nonsense\"]");
    }

    @Test
    public void arithmeticComparisonsRangesAndIntervals() throws Exception {
        // 1 day adds 86400 s across the spring change, so noon EST becomes 17:00 UTC rather than
        // noon local time.
        i.check("2024-03-10 17:00:00.000 UTC", "#2024-03-09 12:00# + 1 day -> \"UTC\"");
        // DateMath.subtract: the day of the spring change has 23 hours.
        i.check("82800 s (time)", "#2024-03-11# - #2024-03-10#");
        // With the earlier date on the left, <=> gives -1.
        i.check("-1", "#2024-03-10# <=> #2024-03-11#");
        // A date-only literal means midnight, so it equals the 00:00 literal.
        i.check("true", "#2024-03-10# == #2024-03-10 00:00#");
        // Stepping by one day crosses a month end, and the ## dd ## format prints only the day of
        // the month.
        i.eval("for d = #2024-01-30# to #2024-02-02# step 1 day\n print[(d -> ## dd ##) + \" \"]");
        assertEquals("30 31 01 02 ", i.output());
        i.eval("a = new interval[#2024-01-01 UTC#, #2024-01-10 UTC#]; b = new interval[#2024-01-05 UTC#, #2024-01-20 UTC#]");
        i.check("[2024-01-01 00:00:00.000 UTC, 2024-01-20 00:00:00.000 UTC]", "union[a, b] -> \"UTC\"");
        i.check("[2024-01-05 00:00:00.000 UTC, 2024-01-10 00:00:00.000 UTC]", "intersection[a, b] -> \"UTC\"");
        i.check("2024-01-03 00:00:00.000 UTC", "min[#2024-01-05 UTC#, #2024-01-03 UTC#] -> \"UTC\"");
        // The low end is b's start minus a's end, -5 days = -432000 s. The high end is b's end
        // minus a's start, 19 days = 1641600 s.
        i.check("[-432000, 1641600] s (time)", "b - a");
    }

    @Test
    public void outputZonesFormatsAndTimezoneFunctions() throws Exception {
        // Noon in summer New York is 16:00 UTC, which is 01:00 the next day in Tokyo.
        i.check("2024-07-05 01:00:00.000 JST", "#2024-07-04 12:00# -> \"Asia/Tokyo\"");
        // 16:00 UTC is 16/24 of a day, which prints as .666666667 after the MJD day.
        i.check("MJD 60495.666666667", "#2024-07-04 12:00# -> MJD");
        i.check("16:00 UTC", "f = ## HH:mm zzz ##\n#2024-07-04 12:00# -> [f, \"UTC\"]");
        i.check("[Asia/Tokyo]", "timezones[\"Tokyo\"]");
        i.check("true", "now[] > #2024-01-01#");
        i.check("America/New_York", "timezone[]");
        // Later literals are read in Kolkata, five and a half hours ahead, so noon there is 06:30
        // UTC.
        i.eval("setDefaultTimezone[\"Asia/Kolkata\"]");
        i.check("Asia/Kolkata", "timezone[]");
        i.check("2024-07-04 06:30:00.000 UTC", "#2024-07-04 12:00# -> \"UTC\"");
    }

    @Test
    public void astronomicalTimeAndLeapSeconds() throws Exception {
        // Julian days begin at noon UTC, so at 12:00 UTC the Julian Date is the whole number
        // 2451545.
        i.check("2451545", "JD[#2000-01-01 12:00 UTC#] -> days");
        i.check("2000-01-01 12:00:00.000 UTC", "MJD[51544.5 days] -> \"UTC\"");
        // JDE is in dynamical time, which runs deltaT ahead of UTC: 12:00:00 minus 63.86 s, the
        // value checked next, is 11:58:56.140.
        i.check("2000-01-01 11:58:56.140 UTC", "JDE[2451545] -> \"UTC\"");
        i.check("63.86 s (time)", "deltaT[#2000-01-01 UTC#]");
        i.check("37 s (time)", "TAIMinusUTC[#2017-01-01 UTC#]");
        i.check("9.88965 s (time)", "TAIMinusUTC[#1971-12-31 UTC#]");
        // Counting the leap second, one day ending at that midnight lasts 86400 + 1 = 86401 s.
        i.check("86401 s (time)", "subtractLeap[#2017-01-01 UTC#, #2016-12-31 UTC#]");
        // A year of 366 days is 366 × 86400 = 31622400 s, and one leap second makes it 31622401.
        i.check("31622401 s (time)", "lengthOfYearLeap[#2016-06-15#, \"UTC\"]");
    }

    @Test
    public void calendarFunctions() throws Exception {
        i.eval("d = #2024-03-10 15:47:23.456#");
        // d falls after the spring change, so starts before it print in EST and those after it in
        // EDT.
        i.check("2024-01-01 00:00:00.000 EST", "beginningOfYear[d]");
        i.check("2024-04-01 00:00:00.000 EDT", "beginningOfNextMonth[d]");
        i.check("2024-03-09 00:00:00.000 EST", "beginningOfPreviousDay[d]");
        // Going 14 hours back from the start of hour 15 gives midnight.
        i.check("2024-03-10 00:00:00.000 EST", "beginningOfHourPlus[d, -14]");
        // 15:47 plus 13 minutes rounds up to the start of 16:00.
        i.check("2024-03-10 16:00:00.000 EDT", "beginningOfMinutePlus[d, 13]");
        i.check("2024-03-10 15:47:24.000 EDT", "beginningOfNextSecond[d]");
        i.check("2024-03-10 15:47:23.455 EDT", "beginningOfPreviousMillisecond[d]");
        // In the repeated hour of the fall change, the start of the hour keeps the -0400 offset it
        // was given, so it prints 01:00 EDT, not EST.
        i.check("2024-11-03 01:00:00.000 EDT", "beginningOfHour[#2024-11-03 01:30 -0400#]");
        i.check("2024-04-01 00:00:00.000 EDT", "beginPlusOffset[d, 2, 1]");
        // d is already the next day in Tokyo, and that day's Tokyo midnight is 11:00 EDT, 13 hours
        // behind.
        i.check("2024-03-10 11:00:00.000 EDT", "beginningOfDay[d, \"Asia/Tokyo\"]");
        // The local day of the spring change has 23 × 3600 s, while the same day in UTC has the
        // full 86400 s.
        i.check("82800 s (time)", "lengthOfDay[#2024-03-10#]");
        i.check("86400 s (time)", "lengthOfDay[#2024-03-10#, \"UTC\"]");
        // 29 days × 86400 s = 2505600 s.
        i.check("2505600 s (time)", "lengthOfMonth[#2024-02-15#]");
        i.check("366", "lengthOfYear[#2024-06-01#] -> days");
        // An unknown zone id is an error, not a quiet fallback to the default zone.
        i.fails("beginningOfDay[d, \"Bad/Zone\"]", "Unknown timezone");
    }

    @Test
    public void julianDatesAcrossTheGregorianChange() throws Exception {
        // Dates before the change are read in the Julian calendar, so the last Julian day and the
        // first Gregorian day are 1 day apart.
        i.check("1", "#1582-10-15 UTC# - #1582-10-04 UTC# -> days");
        i.check("JD 2299160.5", "#1582-10-15 UTC# -> JD");
        // Tokyo midnight is 9 hours, 0.375 day, before UTC midnight, so 2299160.5 - 0.375 =
        // 2299160.125.
        i.check("JD 2299160.125", "#1582-10-15 Asia/Tokyo# -> JD");
        // Early years are also read in the Julian calendar.
        i.check("JD 1721423.5", "#0001-01-01 UTC# -> JD");
    }
}
