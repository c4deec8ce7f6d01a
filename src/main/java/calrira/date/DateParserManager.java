package calrira.date;

/**
 *  The interface of an object which manages the date parsers of an
 *  Environment.  User parsers are tried before system parsers.
 */

public interface DateParserManager {

    /**
     * Parses the input with the registered parsers; null if none accepts it.
     */
    public CalriraDate parse(String input);

    /**
     * Add a DateParser to the user list (userSpecified) or the system list.
     */
    public void addParser(DateParser parser, boolean userSpecified);

    /** Set the SimpleDateParser that receives new date input formats. */
    public void setSimpleDateParser(SimpleDateParser sdp);

    /** Get the SimpleDateParser that receives new date input formats. */
    public SimpleDateParser getSimpleDateParser();
}
