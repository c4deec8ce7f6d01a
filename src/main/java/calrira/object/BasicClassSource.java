package calrira.object;

import calrira.units.BasicSource;

/**
 * A BasicClassSource is a Source<CalriraClass> which holds classes by name.
 */

public class BasicClassSource extends BasicSource<CalriraClass> {
    /** Creates a new ClassSource with the given name */
    public BasicClassSource(String name) {
        // This name is how a ClassManager later finds or removes this source.
        super(name);
    }
}
