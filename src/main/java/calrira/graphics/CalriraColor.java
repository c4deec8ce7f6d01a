package calrira.graphics;

/**
 * A color with 8-bit red, green, blue and alpha channels, also available packed into one int as
 * 0xAARRGGBB.
 */
public interface CalriraColor {

    /** The color packed as alpha in bits 24-31, red 16-23, green 8-15 and blue 0-7. */
    public int getPacked();

    public int getRed();

    public int getGreen();

    public int getBlue();

    /** 0 is fully transparent and 255 fully opaque. */
    public int getAlpha();
}
