package calrira.date;

import java.util.Vector;

/**
 *  This manages a list of CalriraDateFormatterSource to formatting requests from
 *  clients.
 *
 */

public class BasicDateFormatterManager implements DateFormatterManager {

    /**
     * Vector of date source handlers
     */
    private Vector<CalriraDateFormatterSource> sources = new Vector<CalriraDateFormatterSource>();

    //------------------------------------------------------------------------
    // CalriraDateFormatterManager implementation

    public CalriraDateFormatter getFormatter(String type) {
        // Sources are asked in the order they were added. The first non-null formatter wins, so an
        // earlier source hides later ones for the same type. An empty list gives null.
        int i, n = sources.size();
        CalriraDateFormatter formatter;
        
        for (i=0; i<n; i++) {
            formatter = sources.elementAt(i).getFormatter(type);
            if (formatter != null)
                return formatter;
        }

        return null;
    }


    /** Add a CalriraDateFormatterSource */
    public void addFormatterSource(CalriraDateFormatterSource source) {

        // New sources go to the back, so they are consulted only after every source added before.
        sources.addElement(source);
    }


}
