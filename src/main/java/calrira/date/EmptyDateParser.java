package calrira.date;

import java.util.Calendar;

/**
 *  The "no format" parser: an empty date literal (##) stands for the
 *  current date and time.
 */

public class EmptyDateParser implements DateParser {

    public String getName() {
        return "Empty date parser";
    }


    /**
     * Returns now for an input of only white space, else null.
     */
    public CalriraDate parse(String input) {
        if (input.trim().length() != 0)
            return null;
        return new CalendarDate(Calendar.getInstance());
    }
}
