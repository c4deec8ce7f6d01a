package calrira.graphics;

import java.util.Hashtable;

/**
 * An expression which indicates a background color change in the graphics system.
 */
public class BackgroundColorChangeExpression extends AbstractColorChangeExpression
{
   public static final String TYPE = "BackgroundColorChangeExpression";

   /**
    * One shared instance per packed ARGB value. Entries are never removed.
    */
   private static final Hashtable<Integer, BackgroundColorChangeExpression> table =
      new Hashtable<Integer, BackgroundColorChangeExpression>();

   //=========================================================================
   // Public static methods.

   public static BackgroundColorChangeExpression construct(CalriraColor color)
   {
      // Colors with equal packed values share one instance, even when they are different
      // CalriraColor objects. The color seen first is the one kept.
      Integer packedInteger = new Integer(color.getPacked());
      BackgroundColorChangeExpression expr = table.get(packedInteger);
      if (expr == null)
      {
         expr = new BackgroundColorChangeExpression(color);
         table.put(packedInteger, expr);
      }

      return expr;
   }

   public static BackgroundColorChangeExpression construct(int red, int grn, int blu)
   {
      return construct(new BasicCalriraColor(red, grn, blu));
   }

   public static BackgroundColorChangeExpression construct(int red, int grn, int blu, int alpha)
   {
      return construct(new BasicCalriraColor(red, grn, blu, alpha));
   }

   //=========================================================================
   // Object methods.

   private BackgroundColorChangeExpression(CalriraColor c)
   {
      super(c);
   }

   @Override
   public void draw(GraphicsView view)
   {
      view.setBackgroundColor(color);
   }

   @Override
   public String getExpressionType()
   {
      return TYPE;
   }

}
