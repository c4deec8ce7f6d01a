package calrira.graphics;

import java.awt.Font;

/**
 * A class to create fonts.
 *
 */
public class FontFactory {
    /** Retrieve a font for the specified parameters.  Font style constants are properties of java.awt.Font. */
    public static Font construct(String fontName, int fontStyle, int fontSize) {
        // Size is a whole number of points; style is 0 or a sum of Font.BOLD and Font.ITALIC.
        return new Font(fontName, fontStyle, fontSize);
    }
}
