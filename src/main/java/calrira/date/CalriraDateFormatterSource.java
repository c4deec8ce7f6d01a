package calrira.date;

/**
 *  A source of named date formatters, consulted by a DateFormatterManager.
 */

public interface CalriraDateFormatterSource {

    /**
     * Returns the formatter of the given name, or null if this source does
     * not know the name.
     */
    public CalriraDateFormatter getFormatter(String name);
}
