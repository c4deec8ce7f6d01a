package calrira.date;

import java.util.Vector;

/**
 *  This manages a hierarchy of DateParser(s).  There are two separate sets
 *  of parsers: systemParsers, which should only be added by the system and
 *  user parsers, which can be added under user control at the command
 *  line, for example.  User parsers are always checked first and we assume
 *  they are given priority.
 *
 */

public class BasicDateParserManager implements DateParserManager {

    /**
     * Simple date parser, considered a special case.
     */
    private SimpleDateParser sdp = null;

    /**
     * Vector of date parsers
     */
    private Vector<DateParser> systemParsers = new Vector<DateParser>(4);
    private Vector<DateParser> userParsers = new Vector<DateParser>(2);

    //------------------------------------------------------------------------
    // DateParserManager implementation

    public CalriraDate parse(String input) {
        // User parsers are tried before system parsers, so a user parser that accepts an input
        // hides any system parser for it. The result is null only when no parser in either list
        // accepts it.
        CalriraDate result = parse(userParsers, input);
        if (result == null)
            result = parse(systemParsers, input);
        return result;
    }

    /**
     * Returns the first non-null result in list order, or null for an empty list.
     */
    private CalriraDate parse(Vector<DateParser> parsers, String input) {
        CalriraDate result;
        int i, n = parsers.size();
        
        for (i=0; i<n; i++) {
            result = parsers.elementAt(i).parse(input);
            if (result != null)
                return result;
        }

        return null;
    }

    /**
     * Add an arbitrary DateParser
     */
    public void addParser(DateParser parser, boolean userSpecified) {

        // The flag only chooses the list. Duplicates are not checked, and each parser is appended
        // to the back of its list.
        if (userSpecified)
            userParsers.addElement(parser);
        else
            systemParsers.addElement(parser);
    }


    /**
     * Get the DateParser with the name 'name', or null
     */
    public DateParser getParser(String name) {
        // A user parser with the same name as a system parser shadows it here as well.
        DateParser parser = getParser(userParsers, name);
        if (parser == null)
            parser = getParser(systemParsers, name);
        return parser;
    }

    /**
     * Utility method for getParser(String).  Searches the given vector
     * for the named parser.
     */
    private DateParser getParser(Vector<DateParser> parsers, String name) {
        DateParser obj;
        int i, n = parsers.size();
        
        for (i=0; i<n; i++) {
            obj = parsers.elementAt(i);
            // Every registered parser must return a non-null name, or this comparison throws. A
            // null name argument matches nothing.
            if (obj.getName().equals(name))
                return obj;
        }

        return null;
    }


    /** Set the SimpleDateParser to handle strings like "2:35 pm" */
    public void setSimpleDateParser(SimpleDateParser sdp) {
        // This parser is kept apart from both lists; parse(String) never consults it.
        this.sdp = sdp;
    }



    /** Get the SimpleDateParser to handle strings like "2:35 pm" */
    public SimpleDateParser getSimpleDateParser() {
        return sdp;
    }
}
