package calrira.graphics;

import calrira.expr.Environment;

/**
 *  A filter which inverts the color.  If the target has an alpha channel, it
 *  leaves the alpha unchanged.  It only modifies pixels in which the red,
 *  green, and blue values are within one of the same value.
 *
 *  <p>We create a singleton instance.
 *
 */
public class GrayInvertingColorFilter implements ColorFilter {

    /**
     * The singleton instance of the GrayInvertingColorFilter object.
     */
    public static final GrayInvertingColorFilter INSTANCE = new GrayInvertingColorFilter();

    /**
     * There is private constructor so that only a single instance will be
     * made.  This method is private.
     */
    private GrayInvertingColorFilter() {}

    /**
     * Transforms a color into another color.
     * @param origColor The original color to transform
     * @param environment An environment used to perform transformations if
     * necessary.
     * @return The transformed color.
     */
    @Override
    public CalriraColor transformColor(CalriraColor origColor, Environment environment) {
        int red = origColor.getRed();
        int green = origColor.getGreen();
        int blue = origColor.getBlue();
        int alpha = origColor.getAlpha();
        // Only near-gray colors are inverted, meaning red is within 1 of green and green is within
        // 1 of blue. Red and blue may therefore differ by 2. For example, (100,101,102) becomes
        // (155,154,153), while (100,102,100) is left unchanged.
        if ((Math.abs(red - green) <= 1) && (Math.abs(green - blue) <= 1)) {
            // Each channel is inverted within 0–255, and alpha is carried over unchanged.
            return new BasicCalriraColor( 255 - red, 255 - green, 255 - blue, alpha);
        }

        // Colors that are not near-gray come back as the same object, not a copy.
        return origColor;
    }

}
