package calrira.graphics;

import calrira.errors.ConformanceException;
import calrira.expr.Environment;
import calrira.expr.Expression;
import calrira.function.StringSplitter;
import calrira.numeric.CalriraFloat;
import calrira.numeric.NumericException;
import calrira.numeric.OverlapException;
import calrira.symbolic.MatchingContext;
import calrira.units.BasicUnit;
import calrira.units.DimensionlessUnit;
import calrira.units.Unit;
import calrira.units.UnitMath;

import java.util.Vector;

/**
 * This class draws a possibly multi-line, possibly rotated piece of text.
 *
 * It splits the text into lines and draws each line with drawText,
 * advancing the starting point by the font height for each line.
 */
public class DrawTextExpression extends SingleGraphicsExpression
    implements Drawable {

    // The lines of text
    private Vector<String> lines;

    /**
     * The anchor point. Its meaning depends on horizAlign and vertAlign.
     */
    private Unit x;
    private Unit y;

    // Horizontal and vertical alignment codes.
    private int horizAlign;
    private int vertAlign;

    // An angle (in angle units) around which to rotate the text.
    private Unit angle;

    // Font height.  May be null if no font size was specified.
    private Unit fontHeight;
    private Environment env;

    // A guess of the bounding box of this text, estimated from fontHeight
    // and FontWidthEstimator.
    private BoundingBox bb;


    /**
     * fontName is used only for the first bounding-box guess and is not stored. Later guesses from
     * getBoundingBox pass null.
     */
    public DrawTextExpression(String text, Unit x, Unit y, Unit fontHeight,
                              String fontName, int horizAlign, int vertAlign, Unit angle, Environment env)
        throws ConformanceException, NumericException, OverlapException {

        lines = StringSplitter.splitOnNewlines(text);

        this.x = x;
        this.y = y;
        this.horizAlign = horizAlign;
        this.vertAlign = vertAlign;
        this.angle = angle;

        this.fontHeight = fontHeight;
        this.env = env;

        // bb must be null here, or guessBoundingBox returns without guessing.
        bb = null;
        guessBoundingBox(fontName);
    }


    /**
     * Draw the shape to the view.
     */
    @Override
    public void draw(GraphicsView view)  {
        Unit effectiveX;
        Unit effectiveY;

        try {
            int n = lines.size();

            // For rotated text, the start location of each line is moved
            // by the cosine and sine of the angle.
            Unit cosine = null;
            Unit sine = null;
            if (angle != null) {
                Unit radian = GraphicsUtils.getRadian(env);
                try {
                    // Convert the unit to radians
                    double angInRad = UnitMath.divideConformal(angle, radian).doubleValue();
                    cosine = BasicUnit.construct(new CalriraFloat(Math.cos(angInRad)), radian.getDimensionList());
                    sine = BasicUnit.construct(new CalriraFloat(Math.sin(angInRad)), radian.getDimensionList());
                } catch (ConformanceException ce) {
                    env.outputln("DrawTextExpression.guessBoundingBox: Angle does not have dimensions of angle.");
                    sine = null;
                } catch (NumericException ne) {
                    env.outputln("DrawTextExpression.guessBoundingBox: Numeric exception:\n  " + ne);
                    sine = null;
                }
            }

            effectiveY = y;
            effectiveX = x;

            // Example with 3 lines: vertAlign 1 starts the first line at y, vertAlign 2 or 3
            // starts it two font heights back so the last line lands at y, and any other code
            // starts one height back so the middle line lands at y.
            if (n > 1) {
                double linesBack;

                // Adjust the starting point
                switch (vertAlign) {
                case 1:
                    linesBack = 0;
                    break;
                case 2:
                case 3:
                    linesBack = n - 1.0;
                    break;
                default:
                    // Centered between the lines.
                    linesBack = ((n - 1) / 2.0);
                }


                Unit increment =
                    UnitMath.multiply(DimensionlessUnit.construct(linesBack), fontHeight);

                // For rotated text the offset runs along the rotated line direction: y moves by
                // increment*cos and x by increment*sin.
                if (cosine != null) {
                    effectiveY = UnitMath.subtract(effectiveY,
                                                   UnitMath.multiply(increment, cosine));
                    effectiveX = UnitMath.subtract(effectiveX,
                                                   UnitMath.multiply(increment, sine));
                } else {
                    effectiveY = UnitMath.subtract(effectiveY, increment);
                }
            }

            for (int i = 0; i < n; i++) {
                String s = lines.elementAt(i);

                // Just don't draw blank line segments.
                if (s.length() > 0)
                    view.drawText(s, effectiveX, effectiveY, horizAlign,
                                  vertAlign, angle);

                //
                // If we haven't run out, update the starting point
                //
                if (i < n - 1) {
                    // The fallback is stored in the field, so this message is printed at most once
                    // per object.
                    if (fontHeight == null) {
                        env.outputln("You have not specified a font size.\nLine spacing will not work correctly for multi-line text.  Please set a font size.\nExample:\n   g.font[\"SansSerif\", 10]");
                        fontHeight = DimensionlessUnit.construct(10);
                    }

                    if (cosine != null) {
                        effectiveY = UnitMath.add(effectiveY,
                                                  UnitMath.multiply(cosine, fontHeight));
                        effectiveX = UnitMath.add(effectiveX,
                                                  UnitMath.multiply(sine, fontHeight));
                    } else {
                        effectiveY = UnitMath.add(effectiveY, fontHeight);
                    }
                }
            }
        } catch (ConformanceException ce) {
            env.outputln("DrawTextExpression.draw:  " + ce);
        } catch (NumericException ne) {
            env.outputln("DrawTextExpression.draw:  " + ne);
        }
    }


    /**
     * Get the bounding box of the shape.
     */
    @Override
    public BoundingBox getBoundingBox() {
        if (bb != null)
            return bb;

        guessBoundingBox(null);
        return bb;
    }


    /** Guess the bounding box for this text.  If bb is not null, don't bother
     * re-guessing.
     * @param fontName the name of the font in which to estimate the bounding box.
     */
    private synchronized void guessBoundingBox(String fontName) {
        // Synchronized together with the bb check so that concurrent callers compute the guess
        // only once.
        if (bb != null)
            return;

        try {
            int n = lines.size();

            // Any value assigned to fontHeight here persists in the field, and draw uses it for
            // line spacing.
            if (fontHeight == null) {
                if (env == null) {
                    System.err.println("DrawTextExpression: Don't have environment!  Make sure to call graphics.font[...] before drawing text.");
                    bb = new BoundingBox(x, y, x, y);
                    return;
                }

                // Multiple lines of text need a font size for line spacing.
                if (n > 1)
                    env.outputln("You have not specified a font size.\nLine spacing will not work correctly for multi-line text.\nPlease set a font size in your graphics object before adding text.\nExample:\n   g.font[\"SansSerif\", 10]\n");

                // Guess if the graphics has not specified a font size.
                fontHeight = GraphicsUtils.getInch(env);
                if (fontHeight == null) {
                    env.outputln("DrawTextExpression: Don't have inch!");
                    fontHeight = DimensionlessUnit.construct(10);
                    bb = new BoundingBox(x, y, x, y);
                    return;
                }

                // Guess a font height of one sixth of an inch.
                fontHeight = UnitMath.divide(fontHeight, DimensionlessUnit.construct(6));
            }

            // Make sure fontHeight is conformal to y.
            if (!UnitMath.areConformal(y, fontHeight)) {
                // A non-conforming height is replaced by zero in y's units, so the box collapses
                // vertically instead of throwing. draw then also spaces lines zero apart.
                fontHeight = UnitMath.multiply(DimensionlessUnit.ZERO, y);
            }

            // Calculate maximum height.
            Unit height = UnitMath.multiply(fontHeight,
                                            DimensionlessUnit.construct(n));
            Unit halfHeight = UnitMath.halve(height);

            // The width must be conformal with the x variable to avoid
            // an error further on.
            Unit width =
                UnitMath.multiply(DimensionlessUnit.construct(FontWidthEstimator.guessWidthFactor(lines, fontName)),
                            fontHeight);

            if (!UnitMath.areConformal(x, width)) {
                // Make the width conformal to x and 0 length if fontHeight is
                // not conformal to x.
                width = UnitMath.multiply(DimensionlessUnit.ZERO, x);
            }

            Unit halfWidth = UnitMath.halve(width);

            Unit centralX;
            Unit centralY;

            Unit left;
            Unit right;

            // Determine horizontal position based on horizontal alignment.
            switch (horizAlign) {
            case 1:
                left = x;
                right = UnitMath.add(x, width);
                centralX = x;
                break;
            case 2:
                left = UnitMath.subtract(x, width);
                right = x;
                centralX = x;
                break;
            default:
                left = UnitMath.subtract(x, halfWidth);
                right = UnitMath.add(x, halfWidth);
                centralX = x;
                break;
            }

            // Determine vertical position based on vertical align.
            Unit top;
            Unit bottom;
            // Here y grows downward. 1 hangs the box below y, 2 or 3 places it above y, and any
            // other code centers it on y.
            switch (vertAlign) {
            case 1:
                top = y;
                bottom = UnitMath.add(y, height);
                centralY = y;
                break;
            case 2:
            case 3:
                top = UnitMath.subtract(y, height);
                bottom = y;
                centralY = y;
                break;
            default:
                top = UnitMath.subtract(y, halfHeight);
                bottom = UnitMath.add(y, halfHeight);
                centralY = y;
                break;
            }

            bb = new BoundingBox(left, top, right, bottom);

            // If we are rotated, transform the bb to include the
            // rotation.
            if (angle != null) {
                CoordinateTransformer ct;
                // The box is rotated about the anchor point by the negated angle.
                ct = CoordinateTransformer.makeRotateAround(UnitMath.negate(angle),
                                                            centralX, centralY, env);
                bb = bb.transform(ct);
            }
        } catch (ConformanceException ce) {
            env.outputln("DrawTextExpression.guessBoundingBox:  " + ce);
        } catch (NumericException ne) {
            env.outputln("DrawTextExpression.guessBoundingBox:  " + ne);
        } catch (OverlapException oe) {
            env.outputln("DrawTextExpression.guessBoundingBox:  " + oe);
        }
    }


    /**
     * Gets the type of this expression.
     *
     * @return the string "DrawTextExpression"
     */
    @Override
    public String getExpressionType() {
        return "DrawTextExpression";
    }


    /**
     * Tests whether the those parts of the expression defining the structure
     * are equal.
     *
     * @param b The expression with which to compare.
     *
     * @return true only if b is this same object.
     */
    @Override
    public boolean structureEquals(Expression b, MatchingContext mc, Environment env,
                                   boolean usingInverse) {
        // Two text expressions are structurally equal only when they are the same object.
        return (this == b);
    }


    // Returns this!
    @Override
    public Drawable getDrawable() {
        return this;
    }
}
