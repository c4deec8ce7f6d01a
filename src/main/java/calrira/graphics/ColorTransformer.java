/*
 * Copies a graphics expression list with every foreground and background colour change passed
 * through a ColorFilter, recursing into nested lists. Other children are appended to the copy
 * unchanged, and the input list is only read, never modified.
 */
package calrira.graphics;

import calrira.expr.Environment;
import calrira.expr.Expression;
import calrira.expr.InvalidChildException;

public class ColorTransformer {

    /**
     * With defaults false, the copy starts with a background change (the first child's, filtered,
     * or filtered white) followed by filtered black as the foreground; nested lists are processed
     * with defaults true, so they get neither. Example: [background red, colour blue] becomes
     * [background f(red), colour f(black), colour f(blue)].
     */
    public static GraphicsExpressionList transformColors(GraphicsExpressionList list, ColorFilter tf, Environment env, boolean defaults) {
        GraphicsExpressionList newList = new GraphicsExpressionList(env);
        int start = 0;
        int len = list.getChildCount();
        try {
            if (list.getChildCount() > 0 && (list.getChild(0) instanceof BackgroundColorChangeExpression)) {
                // Convert background color
                newList.appendChild(BackgroundColorChangeExpression.construct(tf.transformColor(((BackgroundColorChangeExpression) list.getChild(0)).getColor(), env)));
                // The leading background is already in the copy, so the loop starts past it to
                // avoid adding it twice.
                start = 1;
            }
            else if (!defaults) {
                // Construct a background color if one hasn't been specified.
                newList.appendChild(BackgroundColorChangeExpression.construct(tf.transformColor(BasicCalriraColor.WHITE, env)));
            }
        }
        catch (InvalidChildException ice) {
            System.err.println("ColorTransformer.transformColors:  Unexpected InvalidChildException:\n  " + ice);
        }
        if (!defaults) {
            // Add a transformed default foreground color.
            newList.appendChild(ColorChangeExpression.construct(tf.transformColor(BasicCalriraColor.BLACK, env)));
        }
        for (int i = start; i < len; i++) {
            Expression e;
            try {
                e = list.getChild(i);
                if (e instanceof ColorChangeExpression)
                    e = ColorChangeExpression.construct(tf.transformColor(((ColorChangeExpression) e).getColor(), env));
                if (e instanceof BackgroundColorChangeExpression)
                    e = BackgroundColorChangeExpression.construct(tf.transformColor(((BackgroundColorChangeExpression) e).getColor(), env));
                if (e instanceof GraphicsExpressionList)
                    e = transformColors((GraphicsExpressionList) e, tf, env, true);
                newList.appendChild(e);
            }
            catch (InvalidChildException ice) {
                // A child that cannot be read is reported to standard error and left out of the
                // copy.
                System.err.println("ColorTransformer.transformColors:  Unexpected InvalidChildException:\n  " + ice);
            }
        }
        return newList;
    }
}
