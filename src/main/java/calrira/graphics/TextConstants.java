package calrira.graphics;

/**
 * Turns the alignment names of graphics.text into the codes that drawText and DrawTextExpression
 * take. Horizontal: 1 left, 2 right, 0 center. Vertical: 1 top, 2 bottom, 3 baseline, 0 center.
 */
public class TextConstants {

    /**
     * "left" or "right", ignoring case and surrounding spaces; anything else centers.
     */
    public static int parseHorizontalAlignment(String s) {
        String is = s.trim().toLowerCase();
        return is.equals("left") ? 1 : is.equals("right") ? 2 : 0;
    }

    /**
     * "top", "bottom" or "baseline", ignoring case and surrounding spaces; anything else centers.
     */
    public static int parseVerticalAlignment(String s) {
        String is = s.trim().toLowerCase();
        return is.equals("top") ? 1 : is.equals("bottom") ? 2 : is.equals("baseline") ? 3 : 0;
    }
}
