package calrira.graphics;

import calrira.units.DimensionlessUnit;
import calrira.units.Unit;

/** This class represents a set of arguments to print or otherwise render shapes and
 *  paths to a graphics context or other device.  It has parameters such as insets which
 *  apply to the output, e.g. the distance that the drawn contents should be
 *  from each edge of a printed page.
 */
public class PrintingArguments {

    /** The insets -- the distance from the edge of the output
     *  that should be used as padding. */
    public Unit insets;

    /** Creates a PrintingArguments object with the default arguments */
    public PrintingArguments() {
        // Uses the dimensionless unit one as the default inset.
        this(DimensionlessUnit.ONE);
    }

    /** Creates a PrintingArguments object with the specified arguments */
    public PrintingArguments(Unit insets) {
        // The unit is stored as given.
        this.insets = insets;
    }

}
