package calrira.object;

import calrira.units.BasicSource;

/**
 * A BasicInterfaceSource is a Source<CalriraInterface> which holds
 * interfaces by name.
 */

public class BasicInterfaceSource extends BasicSource<CalriraInterface> {
    /** Creates a new InterfaceSource with the given name */
    public BasicInterfaceSource(String name) {
        // This name is how a manager later finds or removes this source.
        super(name);
    }
}
