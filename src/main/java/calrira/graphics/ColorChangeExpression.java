/*
 * Emits a drawing step that sets a GraphicsView's current colour, with one shared instance per
 * packed colour value. The private constructor leaves the static construct methods, which look up
 * and fill a Hashtable keyed by the packed int, as the only way to get an instance.
 */
package calrira.graphics;

import java.util.Hashtable;

public class ColorChangeExpression extends AbstractColorChangeExpression {

    public static final String TYPE = "ColorChangeExpression";

    private static final Hashtable<Integer, ColorChangeExpression> table = new Hashtable<Integer, ColorChangeExpression>();

    public static ColorChangeExpression construct(CalriraColor c) {
        // Different CalriraColor objects with the same packed value share one instance.
        Integer key = new Integer(c.getPacked());
        ColorChangeExpression a = table.get(key);
        if (a == null) {
            a = new ColorChangeExpression(c);
            table.put(key, a);
        }
        return a;
    }

    /**
     * Goes through the same cache, so equal r, g, b values give the same object.
     */
    public static ColorChangeExpression construct(int r, int g, int b) {
        return construct(new BasicCalriraColor(r, g, b));
    }

    private ColorChangeExpression(CalriraColor c) {
        super(c);
    }

    @Override
    public void draw(GraphicsView gv) {
        gv.setColor(color);
    }

    @Override
    public String getExpressionType() {
        return TYPE;
    }

}
