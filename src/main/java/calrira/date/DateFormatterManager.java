package calrira.date;

/**
 * This is the interface of an object which manages various sources which
 * handle formatting specific strings.
 *
 */

public interface DateFormatterManager {

    /**
     * Searches for the CalriraDateFormatter of the given name.  Returns
     * null if none is found.
     */
    public CalriraDateFormatter getFormatter(String type);

    /**
     * Add a CalriraDateFormatterSource __to the back__ of the list of sources.
     * It will be checked _after_ all other sources already registered.
     */
    public void addFormatterSource(CalriraDateFormatterSource source);
}
