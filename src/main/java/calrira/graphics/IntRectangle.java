package calrira.graphics;

/**
 * A rectangle of pixels, such as the part of an image to draw.
 */
public class IntRectangle {

    public int left, top, right, bottom;

    /** Note the argument order: both x values, then both y values. */
    public IntRectangle(int x1, int x2, int y1, int y2) {
        left = x1;
        right = x2;
        top = y1;
        bottom = y2;
    }
}
