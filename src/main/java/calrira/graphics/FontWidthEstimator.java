package calrira.graphics;

import java.util.Vector;

/**
 * Guesses how wide text is without a font renderer, so a bounding box can be estimated before the
 * text is drawn. Widths are in units of the font height, from typical sans-serif proportions.
 */
public class FontWidthEstimator {

    private static final String NARROW = "ijl.,:;'|!`";
    private static final String SEMI_NARROW = "frtI()[]{}-/\\\"*";
    private static final String WIDE = "mwMW@%";

    /**
     * Returns the width of the widest line divided by the font height. A font whose name says it
     * is monospaced ("Monospaced", "Courier", ...) gives 0.6 per character; any other font, or a
     * null name, is treated as proportional.
     */
    public static double guessWidthFactor(Vector<String> lines, String fontName) {
        String name = (fontName == null) ? "" : fontName.toLowerCase();
        boolean mono = name.contains("mono") || name.contains("courier");

        double max = 0;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.elementAt(i);
            double w = 0;
            for (int j = 0; j < line.length(); ) {
                int cp = line.codePointAt(j);
                j += Character.charCount(cp);
                w += mono ? 0.6 : charWidth(cp);
            }
            if (w > max)
                max = w;
        }
        return max;
    }

    private static double charWidth(int cp) {
        if (cp == ' ')
            return 0.28;
        if (cp < 128) {
            if (NARROW.indexOf(cp) >= 0)
                return 0.25;
            if (SEMI_NARROW.indexOf(cp) >= 0)
                return 0.33;
            if (WIDE.indexOf(cp) >= 0)
                return 0.85;
            if (Character.isUpperCase(cp))
                return 0.68;
            if (Character.isDigit(cp))
                return 0.56;
            return 0.53;
        }
        // CJK and other full-width characters take a whole em.
        boolean full = Character.isIdeographic(cp) ||
                       (cp >= 0x1100 && Character.getType(cp) == Character.OTHER_LETTER);
        return full ? 1.0 : 0.6;
    }
}
