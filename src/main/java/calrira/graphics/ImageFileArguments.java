package calrira.graphics;

import calrira.errors.ConformanceException;
import calrira.expr.Environment;
import calrira.expr.Expression;
import calrira.expr.InvalidArgumentException;
import calrira.expr.UndefExpression;
import calrira.expr.UnitExpression;
import calrira.function.BuiltinFunctionSource;
import calrira.numeric.NumericException;
import calrira.units.Unit;
import calrira.units.UnitMath;

/**
 * A class to represent arguments for an image file.
 */
public class ImageFileArguments {

   /**
    * outTo is expected to be a java.io.File or an OutputStream; renderers choose their output path
    * by testing its runtime type.
    */
   public Object  outTo;
   public String  format;
   // Whether the output should be gzip-compressed.
   public boolean shouldGZIP = false;

   /**
    * The desired width of the generated graphic.  If UndefExpression.UNDEF or null
    * is passed in, it will be calculated from the {@link ImageFileArguments#height} and the 
    * aspect ratio(width:height) of the original graphic
    */
   public Unit width;

   /**
    * The desired height of the generated graphic.  If UndefExpression.UNDEF or null
    * is passed in, it will be calculated from the {@link ImageFileArguments#width} and the
    * aspect ratio(width:height) of the original graphic
    */
   public Unit height;

   /**
    * The desired amount of margin on the generated image
    */
   public Unit insets;

   /**
    * The title to use for the graphic.  THIS FIELD MAY BE UNUSED, EMPTY, OR NULL.
    */
   public String title;

   /**
    * The ID to use for the graphic.  THIS FIELD MAY BE UNUSED, EMPTY, OR NULL.
    */
   public String id;

   /**
    * Whether or not the background should be transparent or drawn as white or whatever the current 
    * background color is
    */
   public boolean backgroundTransparent;
   

   /**
    * Storage for image information from Calrira code, with guessing and reconciliation of
    * width and height of the desired image.
    * If width is null or UndefExpression.UNDEF, height must be a UnitExpression
    * and the width will be calculated based on the aspect ratio (width:height) of the boundingbox <box> 
    * in Calrira code, and vice versa.
    * @param width the desired image width expression
    * @param height the desired image height expression
    * @param insets the amount of margin around the image 
    * @param format the desired image format, e.g SVG, png, et cetera
    * @param backgroundTransparent should the background be transparent or white or the current drawing
    * background color. 
    * @param outTo {@link java.io.File} or {@link java.io.OutputStream} to write to
    * @param box the bounding box to get aspect ratio from in case of unknown height or width. If a height, then
    *    width is assumed to be unknown and vice versa
    * @param env The Calrira environment to do error reporting on
    * @throws InvalidArgumentException if the width and height can't be determined
    * 
    */
   public ImageFileArguments(Object outTo, String format, Expression width,  Expression height, Unit insets, boolean backgroundTransparent,
                             BoundingBox box, Environment env) throws InvalidArgumentException
   {
      // The width is resolved first. If both width and height are missing, the exception at the
      // end of the width branch fires before the height branch runs.
      this.outTo = outTo;
      this.format = format;
      // When both width and height are UnitExpressions, both are taken as given and the bounding
      // box is never read, so the result may not match the graphic's aspect ratio.
      if (width instanceof UnitExpression)
          this.width = ((BuiltinFunctionSource.getUnitValue(width)));
      else if ((width == null || width == UndefExpression.UNDEF) && height instanceof UnitExpression) { // We have a height but no width
         try {
            // This is the aspect ratio of the original graphic. For example, a 200 by 100 box
            // gives 2.
            Unit differenceInRatio = UnitMath.divide(box.getWidth(), box.getHeight());
            // The width is height times the ratio, rounded. For example, a height of 300 with
            // ratio 2 gives a width of 600.
            this.width = UnitMath.round(UnitMath.multiply(differenceInRatio,
                  ((UnitExpression) height).getUnit()));
         }
         catch (ConformanceException shouldntHappen) { 
            // This is reached when the box dimensions and the given height have incompatible
            // units.
            throw new InvalidArgumentException("ImageFileArguments:  invalid arguments.  Conformance exception:  width="+env.format(width)+
                  ", height="+env.format(height)+", bounding box of original graphic is "+ box.toString(env), width);
         }
         catch (NumericException e) {
            // A NumericException, for example a box of zero height, is reported the same way as a
            // conformance failure.
            throw new InvalidArgumentException("ImageFileArguments:  invalid arguments:  width="+env.format(width)+
                  ", height="+env.format(height)+", bounding box of original graphic is "+ box.toString(env),  width);
         }
      }
      else {
         throw new InvalidArgumentException("ImageFileArguments:  neither width nor height specified?" +
                                            "\n   width="+env.format(width)+
                                            ", height="+env.format(height)+
                                            ", bounding box of original graphic is ["+
                                            box.toString(env)+"]",
                                            width);
      }

      // This branch reads the original width argument and never the width just computed, so a
      // missing height can only be derived from a width the caller supplied.
      if (height instanceof UnitExpression)
         this.height = (BuiltinFunctionSource.getUnitValue(height));
      else if ((height == null || height == UndefExpression.UNDEF) && width instanceof UnitExpression) { // do we calculate the new one based on the aspect ratio of the original image?
         try {
            // The same width:height ratio is used as above. Here the height is width divided by
            // the ratio, so a width of 600 with ratio 2 gives a height of 300.
            Unit differenceInRatio = UnitMath.divide(box.getWidth(), box.getHeight()); 
            this.height = (UnitMath.round(UnitMath.divide(((UnitExpression) width).getUnit(), differenceInRatio)));
         }
         catch (ConformanceException shouldntHappen) {
            throw new InvalidArgumentException("ImageFileArguments:  invalid arguments.  Conformance exception:  width="+env.format(width)+
                  ", height="+env.format(height)+", bounding box of original graphic is "+ box.toString(env), width);
         }
         catch (NumericException e) {
            throw new InvalidArgumentException("ImageFileArguments:  invalid arguments:  width="+env.format(width)+
                  ", height="+env.format(height) +", bounding box of original graphic is " + box.toString(env),  width);
         }
      } 
      else {
         throw new InvalidArgumentException("ImageFileArguments:  neither width nor height specified?" +
                                            "\n   width="+env.format(width)+
                                            ", height="+env.format(height)+
                                            ", bounding box of original graphic is ["+
                                            box.toString(env)+ "]",
                                            width);
      }
      // shouldGZIP is never set by this constructor, so it stays false, and id is always null.
      this.insets = insets;
      this.title = title;
      this.id = null;
      this.backgroundTransparent = backgroundTransparent;
   }

   /**
    * This is the full constructor. Values are stored as given, with no derivation from a bounding
    * box.
    */
   public ImageFileArguments(Object outTo, String format, Unit width, Unit height, Unit insets, boolean backgroundTransparent,
         String title, String id, boolean shouldGZIP)
   {
      this.outTo = outTo;
      this.format = format;
      this.width = width;
      this.height = height;
      this.insets = insets;
      this.backgroundTransparent = backgroundTransparent;
      this.title = title;
      this.id = id;
      this.shouldGZIP = shouldGZIP;
   }


   public ImageFileArguments(Object outTo, String format, Unit width, Unit height, boolean backgroundTransparent)
   {
      // This constructor has no insets, title or id, and gzip is off.
      this(outTo, format, width, height, null, backgroundTransparent, null, null, false);
   }

   
   public ImageFileArguments(Object outTo, String format, Unit width, Unit height, boolean backgroundTransparent,  String title, String id)
   {
      this(outTo, format, width, height, null, backgroundTransparent, title, id, false);
   }

   public ImageFileArguments(Object outTo, String format, Unit width, Unit height, Unit insets, boolean backgroundTransparent)
   {
      this(outTo, format, width, height, insets, backgroundTransparent, null, null, false);
   }
}
