/*
 * Stores a color as one packed int, which the getters read back as alpha in the top byte, then
 * red, green and blue.
 */
package calrira.graphics;

/**
 * A simple implementation of a Calrira color.
 */
public class BasicCalriraColor implements CalriraColor
{
   private static final int CHANNEL_MASK = 0xff;

   /**
    * 0xff in the top byte makes both constants fully opaque.
    */
   public static final BasicCalriraColor BLACK = new BasicCalriraColor(0xff000000);
   public static final BasicCalriraColor WHITE = new BasicCalriraColor(0xffffffff);

   private int packed;

   //=========================================================================
   // Object methods.

   public BasicCalriraColor(int p) {
      packed = p;
   }

   public BasicCalriraColor(int red, int green, int blue, int alpha) {
      packed = GraphicsUtils.packColor(red, green, blue, alpha);
   }

   public BasicCalriraColor(int red, int green, int blue) {
      // When alpha is left out it defaults to 255, fully opaque; the double form below uses 1 for
      // the same effect.
      this(red, green, blue, 255);
   }

   public BasicCalriraColor(double red, double green, double blue, double alpha) {
      this(GraphicsUtils.packColor(red, green, blue, alpha));
   }

   public BasicCalriraColor(double red, double green, double blue) {
      this(red, green, blue, 1);
   }

   @Override
   public int getPacked() {
      return packed;
   }

   @Override
   public int getRed() {
      // The unsigned shift plus the mask keeps each channel in 0–255; for 0xff336699, red is 0x33.
      return (packed >>> 16) & CHANNEL_MASK;
   }

   @Override
   public int getGreen() {
      return (packed >>> 8) & CHANNEL_MASK;
   }

   @Override
   public int getBlue() {
      return packed & CHANNEL_MASK;
   }

   @Override
   public int getAlpha() {
      return (packed >>> 24) & CHANNEL_MASK;
   }

}
