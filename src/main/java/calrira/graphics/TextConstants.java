package calrira.graphics;

/**
 * The alignment codes that drawText and DrawTextExpression take, and their names in graphics.text.
 * Horizontal: 1 left, 2 right, 0 center. Vertical: 1 top, 2 bottom, 3 baseline, 0 center.
 */
public class TextConstants {

    public static final int HORIZONTAL_CENTER = 0;
    public static final int HORIZONTAL_LEFT = 1;
    public static final int HORIZONTAL_RIGHT = 2;

    public static final int VERTICAL_CENTER = 0;
    public static final int VERTICAL_TOP = 1;
    public static final int VERTICAL_BOTTOM = 2;
    public static final int VERTICAL_BASELINE = 3;

    /**
     * "left" or "right", ignoring case and surrounding spaces; anything else centers.
     */
    public static int parseHorizontalAlignment(String s) {
        String is = s.trim().toLowerCase();
        return is.equals("left") ? HORIZONTAL_LEFT :
               is.equals("right") ? HORIZONTAL_RIGHT :
               HORIZONTAL_CENTER;
    }

    /**
     * "top", "bottom" or "baseline", ignoring case and surrounding spaces; anything else centers.
     */
    public static int parseVerticalAlignment(String s) {
        String is = s.trim().toLowerCase();
        return is.equals("top") ? VERTICAL_TOP :
               is.equals("bottom") ? VERTICAL_BOTTOM :
               is.equals("baseline") ? VERTICAL_BASELINE :
               VERTICAL_CENTER;
    }
}
