/*
 * Models dimensionless quantities as units that carry only a numeric scale; every instance returns
 * the shared dimensionless list. Integer scales from -128 to 255 are built once in the static
 * block and handed out by construct(int), and by construct(Numeric) when the value is an int.
 * Other scales get a new object on every call.
 */
package calrira.units;

import calrira.numeric.CalriraFloat;
import calrira.numeric.CalriraInt;
import calrira.numeric.CalriraInteger;
import calrira.numeric.CalriraRational;
import calrira.numeric.Numeric;

public class DimensionlessUnit implements Unit {
    private static final DimensionlessUnit[] intCache = new DimensionlessUnit[384];

    public static final DimensionlessUnit ONE;
    public static final DimensionlessUnit TWO;
    public static final DimensionlessUnit THREE;
    public static final DimensionlessUnit ZERO;
    public static final DimensionlessUnit NEGATIVE_ONE;
    public static final DimensionlessUnit ONE_HALF;
    public static final DimensionlessUnit THOUSAND;

    static {
        for (int i=-128; i<=255; i++) {
            // Offsetting by 128 maps -128 to slot 0 and 255 to slot 383, which fills the 384-entry
            // array exactly.
            intCache[i+128] = new DimensionlessUnit(i);
        }

        // These must come after the loop, because construct reads the cache and would return null
        // for an unfilled slot.
        ONE = construct(1);
        TWO = construct(2);
        THREE = construct(3);
        ZERO = construct(0);
        NEGATIVE_ONE = construct(-1);
        ONE_HALF = new DimensionlessUnit(CalriraRational.ONE_HALF);
        THOUSAND = construct(1000);
    }


    public static DimensionlessUnit construct(int i) {
        // For example, construct(1000) falls outside the range, so THOUSAND is a fresh object
        // rather than a cached one.
        if (i<=255 && i>=-128) {
            return intCache[i+128];
        } else {
            return new DimensionlessUnit(i);
        }
    }

    public static DimensionlessUnit construct(Numeric i) {
        if (i.isInt()) {
            return construct(((CalriraInt)i).getInt());
        } else {
            return new DimensionlessUnit(i);
        }
    }

    private Numeric scale;

    private DimensionlessUnit(Numeric scale) {
        this.scale = scale;
    }

    private DimensionlessUnit(long scale) {
        this.scale = CalriraInteger.construct(scale);
    }

    private DimensionlessUnit(double scale) {
        this.scale = new CalriraFloat(scale);
    }

    public static DimensionlessUnit construct(double scale) {
        return new DimensionlessUnit(scale);
    }

    public final Numeric getScale() {
        return scale;
    }

    public final DimensionList getDimensionList() {
        return DimensionlessList.INSTANCE;
    }

}
