package calrira.graphics;

import java.awt.Font;

import calrira.expr.BasicStringExpression;
import calrira.expr.BasicUnitExpression;
import calrira.expr.DimensionlessUnitExpression;
import calrira.expr.Environment;
import calrira.expr.Expression;
import calrira.expr.GraphicsExpression;
import calrira.expr.InvalidChildException;
import calrira.symbolic.MatchingContext;
import calrira.units.Unit;

/**
 * Represents a Calrira expression used to change the current font.
 * This is the Calrira-expression-level view of a "fontChange".
 *
 */

public class FontChangeExpression extends Object implements Drawable, GraphicsExpression {

   /**
    * structureEquals compares this value to decide whether two expressions can match.
    */
   public static final String TYPE = "FontChangeExpression";
   private String fontName;
   private Unit fontHeight;
   private int style;

   /**
    * style holds java.awt.Font style bits as returned by parseStyle; fontHeight is passed
    * unchanged to the view.
    */
   public FontChangeExpression(String fontName, int style, Unit fontHeight) {
      this.fontName = fontName;
      this.fontHeight = fontHeight;
      this.style = style;
   }


    // This method gets the bounding box of what will be drawn.  It can
    // return null if there is no image or the size is unknown.
    public BoundingBox getBoundingBox()
    {
        // A font change draws nothing, so it adds no area.
        return null;
    }


    // For Expressions that are drawables, this returns the drawable.  For
    // other expressions, this is null.
    public Drawable getDrawable()
    {
        return this;
    }



    /**
     * Must agree with getChild: name, style, height.
     */
    public int getChildCount()
    {
        return 3;
    }

    public void draw(GraphicsView view) {
        view.setFont(fontName, style, fontHeight);
    }


    public Expression getChild(int childNum) throws InvalidChildException
    {
        Expression e;

        switch (childNum) {
            case 0:
                e = new BasicStringExpression(fontName);
                break;
            case 1:
                // The style bits are exposed as a dimensionless number.
                e = DimensionlessUnitExpression.construct(style);
                break;
            case 2:
                e = BasicUnitExpression.construct(fontHeight);
                break;
            default:
                // Any index other than 0, 1 or 2.
                throw new InvalidChildException("Invalid child for color.", this);
        }
        return e;
    }

    public boolean isConstant()
    {
        return true;
    }

    /**
     * Equal only if b has the same expression type and its three children match in order.
     */
    public boolean structureEquals(Expression b, MatchingContext context,
                                   Environment env, boolean ignoreVariables)
    {
        boolean equals;

        if (b == this)
            return true;

        if (b.getExpressionType() != getExpressionType())
            return false;

        try {
            int numChildren = getChildCount();
            for (int i=0; i<numChildren; i++) {
                equals = getChild(i).structureEquals(b.getChild(i),
                            context, env, ignoreVariables);
                if (equals == false) return false;
            }
            return true;

        } catch (InvalidChildException ice) {}
        return false;

    }

    public Expression evaluate(Environment env)
    {
        return this;
    }

    public String getExpressionType()
    {
        return TYPE;
    }

    /**
     * Read in a style string and return the appropriate integer.
     * Currently, we look for "bold" and "italic" -- if one is found,
     * we return the appropriate style.
     */
    public static int parseStyle(String style)
    {
        // Case-insensitive substring search, so "Bold Italic" gives BOLD + ITALIC, a repeated word
        // is counted once, and no match gives 0, the plain style.
        style = style.toLowerCase();
        int ret = 0;
        if (style.indexOf("bold") != -1) ret+=Font.BOLD;
        if (style.indexOf("italic") != -1) ret+=Font.ITALIC;
        return ret;
    }
}
