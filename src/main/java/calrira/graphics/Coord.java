package calrira.graphics;

import calrira.numeric.NumericException;
import calrira.units.Unit;
import calrira.units.UnitMath;

public class Coord {

    // Brings x into the same dimensions as s, using ref as the conversion unit.
    public static Unit getCoord(Unit x, Unit s, Unit ref) throws NumericException {
        // x is returned unchanged whenever its dimensionality already matches that of s.
        if (UnitMath.isDimensionless(s)) {
            // s is dimensionless; if x has dimensions, multiply it by ref.
            if (!UnitMath.isDimensionless(x)) {
                x = UnitMath.multiply(x, ref);
            }
        } else {
            // s has dimensions; if x is dimensionless, divide it by ref.
            if (UnitMath.isDimensionless(x)) {
                x = UnitMath.divide(x, ref);
            }
        }
        return x;
    }

    public static int getIntCoord(Unit x, Unit s, Unit ref) throws NumericException {
        // The adjusted value is rounded to the nearest int.
        return UnitMath.getNearestIntValue(Coord.getCoord(x, s, ref));
    }

    public static double getDoubleCoord(Unit x, Unit s, Unit ref) throws NumericException {
        return UnitMath.getDoubleValue(Coord.getCoord(x, s, ref));
    }

    public static float getFloatCoord(Unit x, Unit s, Unit ref) throws NumericException {
        return UnitMath.getFloatValue(Coord.getCoord(x, s, ref));
    }
}
