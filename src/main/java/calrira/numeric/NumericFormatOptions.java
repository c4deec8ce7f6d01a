package calrira.numeric;

import calrira.format.BasicFormatOptions;

/**
 * Default format options for numeric values.
 * 
 * RATIONAL_AS_FLOAT (boolean):  Whether we should display rational numbers as floats or as fractions.
 * 
 * SHOW_APPROXIMATIONS (boolean):  Show rational numbers with their decimal value and exact/approximate status
 * 
 */ 
public class NumericFormatOptions extends BasicFormatOptions {

    /**
     * Shared defaults used by CalriraRational.toString() when no options are given.
     */
    public final static NumericFormatOptions INSTANCE = new NumericFormatOptions();

    private NumericFormatOptions() {
        super(null);

        // Both off by default, so rationals print as a plain fraction "n/d".
        setBoolean("SHOW_APPROXIMATIONS", false);
        setBoolean("RATIONAL_AS_FLOAT", false);
        setInt("ENGINEERING", 1);
    }

}
