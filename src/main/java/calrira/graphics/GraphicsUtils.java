package calrira.graphics;

import calrira.errors.ConformanceException;
import calrira.errors.NotAnIntegerException;
import calrira.expr.BasicListExpression;
import calrira.expr.DimensionlessUnitExpression;
import calrira.expr.Environment;
import calrira.expr.CalriraSecurityException;
import calrira.expr.GraphicsExpression;
import calrira.expr.InvalidArgumentException;
import calrira.expr.ListExpression;
import calrira.expr.NotSupportedException;
import calrira.function.ComplexArray;
import calrira.function.ComplexArray2D;
import calrira.io.Base64;
import calrira.io.CalriraIOException;
import calrira.numeric.CalriraFloat;
import calrira.numeric.CalriraInt;
import calrira.numeric.CalriraRational;
import calrira.numeric.InvalidDenominatorException;
import calrira.numeric.Numeric;
import calrira.numeric.NumericException;
import calrira.units.DimensionlessUnit;
import calrira.units.Unit;
import calrira.units.UnitMath;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 * A static utility class with graphics and nongraphics utility functions.
 */
public class GraphicsUtils {

  /** 
   * Magnitudes whose natural logarithm is below -MIN are drawn as the
   * background in log images.
   */
  private static final double MIN = 17;
  
  
  /** The java.awt.Graphics2D class.  Null if this platform does not support it. */
  private static Class g2Class=null;
  
  /** Whether we've checked the Graphics2D class name. */
  private static boolean checkedG2Class = false;
  
  /** The java.awt.image.BufferedImage class.  Null if this platform does not support it. */
  private static Class biClass=null;
  
  /** Whether we've checked the BufferedImage class name. */
  private static boolean checkedBufferedImageClass = false;
  
  /** The javax.imageio.ImageIO class.  Null if this platform does not support it. */
  private static Class imageIOClass=null;
  
  /** Whether we've checked the ImageIO class name. */
  private static boolean checkedIOClass = false;
  
  /** The java.awt.Image class.  Null if this platform does not support it. */
  private static Class imageClass=null;
  
  /** Whether we've checked the java.awt.Image class name. */
  private static boolean checkedImageClass = false;


  /** The android.graphics.Bitmap class.  Null if this platform does not support it. */
  private static Class bitmapClass=null;

  /** Whether we've checked the android.graphics.Bitmap class name. */
  private static boolean checkedBitmapClass = false;
  
  
  /** The java.awt.Frame class.  Null if this platform does not support it. */
  private static Class frameClass=null;
  
  /** Whether we've checked the java.awt.Frame class name. */
  private static boolean checkedFrameClass = false;
  
  /** The javax.swing.JFrame class.  Null if this platform does not support it. */
  private static Class jFrameClass=null;
  
  /** Whether we've checked the javax.swing.JFrame class name. */
  private static boolean checkedJFrameClass = false;
  
  /** The java.awt.print.Printable class.  Null if this platform does not support it. */
  private static Class printableClass=null;
  
  /** Whether we've checked the java.awt.print.Printable class name. */
  private static boolean checkedPrintableClass = false;


  /** The unit "inch" */
  private static Unit inch = null;
  
  /** Whether we've checked for the unit "inch" */
  private static volatile boolean inchChecked = false;
  
  /** The unit "second" */
  private static Unit second = null;
  
  /** Whether we've checked for the unit "second" */
  private static volatile boolean secondChecked = false;

  
  /** The unit "radian" */
  private static Unit radian = null;
  
  /** Whether we've checked for the unit "radian" */
  private static volatile boolean radianChecked = false;

  
  /** The unit "degree" */
  private static Unit degree = null;
  
  /** Whether we've checked for the unit "degree" */
  private static volatile boolean degreeChecked = false;

  
  /** A DecimalFormat that formats using a period as a decimal and
      no thousands separator. */
  private static final DecimalFormat decimal3;
  
  static {
    DecimalFormatSymbols symbols = new DecimalFormatSymbols();
    symbols.setDecimalSeparator('.');
    
    // The decimal separator is fixed to '.' so the output does not depend on the default locale.
    // "#.###" keeps at most three decimals and drops trailing zeros, so 1.0 gives "1" and 128/255
    // gives "0.502".
    decimal3 = new DecimalFormat("#.###", symbols);
  }
  
  /** Returns true if the platform has a java.awt.Graphics2D class and
      the passed object is an instance of it. */
  public static boolean isGraphics2D(Object o) {
    // Once the class is known to be missing, this always returns false.
    if (checkedG2Class) {
      // We've already checked this
      return (g2Class != null) &&
             (g2Class.isInstance(o));
    }
   
    boolean result = false;
    
    try {
      g2Class =
        Class.forName("java.awt.Graphics2D");
    } catch (ClassNotFoundException e) {
      // We're probably running on Android
      checkedG2Class = true;
      return result;
    }
    
    if ( (g2Class != null) &&
         (g2Class.isInstance(o)) ) {
      result = true;
    }

    return result;
  }
  
  
  /** Returns true if the platform has a java.awt.image.BufferedImage
      class and the passed object is an instance of it. */
  public static boolean isBufferedImage(Object o) {
    if (checkedBufferedImageClass) {
      // We've already checked this
      return (biClass != null) &&
             (biClass.isInstance(o));
    }
   
    boolean result = false;
    
    try {
      biClass =
        Class.forName("java.awt.image.BufferedImage");
    } catch (ClassNotFoundException e) {
      // We're probably running on Android
      checkedBufferedImageClass = true;
      return result;
    }
    
    if ( (biClass != null) &&
         (biClass.isInstance(o)) ) {
      result = true;
    }

    return result;
  }
  
  /**
   * Returns the BufferedImage class if we're on a platform that has it, null otherwise.
   */
  public static Class getBufferedImageClass() {
    Class result = null;
    // This is null whenever the class cannot be loaded.
    if ((!checkedBufferedImageClass) || biClass != null) {
 
      if ((!checkedBufferedImageClass) || biClass == null) {
        try {
          biClass =
            Class.forName("java.awt.image.BufferedImage");
        } catch (ClassNotFoundException e) {
          // We're probably running on Android
          checkedBufferedImageClass = true;
          return result;
        }
      }

      result = biClass;
    }
    return result;
  }

  
  /**
   * Creates a writable image of the size given in the arguments and renders
   * the graphics expression into it.
   */
  public static CalriraImage constructWritableCalriraImage(GraphicsExpression graphicsExpression, ImageFileArguments args,
                                                       String inputHint,
                                                       Environment env)
  throws NotSupportedException, NotAnIntegerException, CalriraSecurityException {

    // If our Java platform has the ability to create (possibly) offscreen images
    // and render into them, let's do so.

    int w = UnitMath.getIntegerValue(args.width);
    // Width and height must be integer-valued numbers, or NotAnIntegerException is thrown.
    int h = UnitMath.getIntegerValue(args.height);

    CalriraImage fi = constructWritableCalriraImage(w, h, false, inputHint, env);

    renderToImage(graphicsExpression, fi, args, env);
    
    return fi;
  }


  /**
   * Write into the specified CalriraImage object with the given graphics expression.
   */
  public static void renderToImage(GraphicsExpression graphicsExpression, CalriraImage img, 
                                   ImageFileArguments args, Environment env)
  throws CalriraSecurityException {

    try {
      // This overwrites the caller's args, so after this call args.outTo refers to this image.
      args.outTo = img.getImage();
      env.getGraphicsViewFactory().createPaintController("ImageRenderer", 
                                graphicsExpression.getDrawable(), env, "Calrira graphics", args);
    } catch (CalriraSecurityException fse) {
      // The failure is logged and then rethrown unchanged.
      env.outputln("GraphicsUtils.renderToImage:  unexpected security exception when rendering in-memory.");
      throw fse;
    }
  }

  /**
   * Creates a writable platform-dependent image wrapped in a CalriraImage.
   */
  public static CalriraImage constructWritableCalriraImage(int w, int h, boolean isMask, String inputHint,
                                                       Environment env) 
  throws NotSupportedException {
    Object image = constructWritableImage(w, h, isMask);
    return constructCalriraImage(image, inputHint, env);
  }
  
  /**
   * Creates a writable platform-dependent image.
   */
  public static Object constructWritableImage(int w, int h, boolean isMask) 
  throws NotSupportedException {

    // Android is checked first. Everything else is treated as a platform that may have
    // BufferedImage.
    if (hasAndroidBitmap()) {
      // We're on the Android platform
      return constructAndroidBitmap(w, h, isMask);
    } else {
      // We're likely on the Java platform
      return constructBufferedImage(w, h, isMask);
    }
  }
  
  private static Object constructAndroidBitmap(int w, int h, boolean isMask)
  throws NotSupportedException {
    // Using reflection, construct a Bitmap
    Object bitmapObj = null;
    Class params[] = null;

    try {
      Class bitmapClass = GraphicsUtils.bitmapClass;
      Class configClass;
      configClass = Class.forName("android.graphics.Bitmap$Config");
      Object config;
        
      // ARGB_8888 is looked up by name so this class never references Android classes at compile
      // time.
      config =  configClass.getField("ARGB_8888").get(null);
      
      params = new Class[] {Integer.TYPE, Integer.TYPE, configClass};
        
      Object[] args = new Object[] {new Integer(w), new Integer(h), config};
      
      // This reads the static field, which hasAndroidBitmap() sets. That method must have returned
      // true before this runs, as constructWritableImage ensures.
      bitmapObj = GraphicsUtils.bitmapClass.getMethod("createBitmap",params).invoke(null, args);

    } catch (Exception e) {
      throw new NotSupportedException("Error when trying to construct Android bitmap:\n  " +
          e, null);
    }

    return bitmapObj;
  }
  
  
  /** Masks are created as grayscale images, others as ARGB images. */
  private static Object constructBufferedImage(int w, int h, boolean isMask)
  throws NotSupportedException {
    // We're likely on the Java platform

    Class biClass = getBufferedImageClass();
    if (biClass == null) {
      throw new NotSupportedException("Your Java platform does not support the BufferedImage class.", null);
    }

    try {
      Class params[] = {Integer.TYPE, Integer.TYPE, Integer.TYPE};
      
      Integer imageType;
      
      if (isMask) {
        // The constants are read reflectively so there is no compile-time reference to AWT. Masks
        // become grayscale images, and others become ARGB images.
        imageType = (Integer) (biClass.getField("TYPE_BYTE_GRAY").get(null));
      } else {
        imageType = (Integer) (biClass.getField("TYPE_INT_ARGB").get(null));
      }
      
      Object args[] = {new Integer(w), new Integer(h), imageType};
      
      Constructor c = biClass.getConstructor(params);  
      return c.newInstance(args);

    } catch (Exception e) {
      // Any reflection or constructor failure is reported as NotSupportedException.
      throw new NotSupportedException("Error when constructing buffered image:\n  " +
          e, null);
    }
  }
  

  /** Returns true if we're running on a platform that has a
      javax.imageio.ImageIO class. */
  public synchronized static boolean hasImageIO() {
    boolean result = true;

    // The lookup runs only once per process. The synchronized method keeps the check and the
    // cached result consistent between threads.
    if (checkedIOClass) {
      // We've already checked this
      if (imageIOClass == null) {
        result = false;
      }
    } else {
      // Check for the class and then store the result

      try {
        imageIOClass = Class.forName("javax.imageio.ImageIO");
        checkedIOClass = true;
      } catch (ClassNotFoundException e) {
        // We're probably running on Android
        checkedIOClass = true;
        result = false;
      }
    }

    return result;
  }


  /** Returns true if we're running on a platform that has a
      java.awt.Image class. */
  public synchronized static boolean hasImage() {
    boolean result = true;

    if (checkedImageClass) {
      // We've already checked this
      if (imageClass == null) {
        result = false;
      }
    } else {
      // Check for the class and then store the result

      try {
        imageClass = Class.forName("java.awt.Image");
        checkedImageClass = true;
      } catch (ClassNotFoundException e) {
        // We're probably running on Android
        checkedImageClass = true;
        result = false;
      }
    }

    return result;
  }

  
  /** Returns true if we're running on the Android platform and have
   *  a Bitmap that may be used to store ARGB data. */
  public synchronized static boolean hasAndroidBitmap() {
    boolean result = true;

    // The result of the Android check also decides which image type constructWritableImage builds.
    if (checkedBitmapClass) {
      // We've already checked this
      if (bitmapClass == null) {
        result = false;
      }
    } else {
      // Check for the class and then store the result
      try {
        bitmapClass = Class.forName("android.graphics.Bitmap");
        checkedBitmapClass = true;
      } catch (ClassNotFoundException e) {
        // We're not running on Android
        checkedBitmapClass = true;
        result = false;
      }
    }

    return result;
  }
  
  
  /** Returns true if we're running on a platform that has a
      java.awt.Frame class. */
  public synchronized static boolean hasFrame() {
    boolean result = true;

    if (checkedFrameClass) {
      // We've already checked this
      if (frameClass == null) {
        result = false;
      }
    } else {
      // Check for the class and then store the result

      try {
        frameClass = Class.forName("java.awt.Frame");
        checkedFrameClass = true;
      } catch (ClassNotFoundException e) {
        // We're probably running on Android
        checkedFrameClass = true;
        result = false;
      }
    }

    return result;
  }

  
  /** Returns true if we're running on a platform that has a
      java.awt.print.Printable class. */
  public synchronized static boolean hasPrintable() {
    boolean result = true;

    if (checkedPrintableClass) {
      // We've already checked this
      if (printableClass == null) {
        result = false;
      }
    } else {
      // Check for the class and then store the result

      try {
        printableClass = Class.forName("java.awt.print.Printable");
        checkedPrintableClass = true;
      } catch (ClassNotFoundException e) {
        // We're probably running on Android
        checkedPrintableClass = true;
        result = false;
      }
    }

    return result;
  }

  
  /** Returns true if we're running on a platform that has a
      javax.swing.JFrame class */
  public synchronized static boolean hasJFrame() {
    boolean result = true;

    if (checkedJFrameClass) {
      // We've already checked this
      if (jFrameClass == null) {
        result = false;
      }
    } else {
      // Check for the class and then store the result

      try {
        jFrameClass = Class.forName("javax.swing.JFrame");
        checkedJFrameClass = true;
      } catch (ClassNotFoundException e) {
        // We're probably running on Android
        checkedJFrameClass = true;
        result = false;
      }
    }

    return result;
  }
  
  
  /** Returns the unit "inch". */
  public static Unit getInch(Environment env) {
    // The fast path skips synchronization once the unit has been fetched.
    if (!inchChecked) {
      fetchInch(env);
    }
    return inch;
  }

  /**
   * Fetch the value for "inch" from the unit manager. If for some reason
   * we can't do that, try "m" and multiply by 0.0254.
   */
  private synchronized static void fetchInch(Environment env) {
    // This is checked again inside the synchronized method, so two threads that both saw the flag
    // unset do the lookup only once.
    if (!inchChecked) {
      inch = env.getUnitManager().getUnit("inch");

      if (inch == null) {
        Unit m = env.getUnitManager().getUnit("m");
        if (m == null) {
          env.outputln("GraphicsUtils.getInch:  Can't get unit 'inch' or 'm'.  Graphics may not work correctly.");
        } else {
          // We have "m" but not "inch.  We'll construct it.
          try {
            // 254/10000 m is exactly 0.0254 m, one inch.
            inch = UnitMath.multiply(CalriraRational.construct(254,10000), m);
          } catch (InvalidDenominatorException ide) {
            // We know denominator isn't zero.
          } catch (NumericException ne) {
            // We know this isn't a matrix or log.
          }
        }
      }
      // The flag is set even if both lookups failed. A null inch is then cached, the warning
      // prints only once, and getInch returns null from then on.
      inchChecked = true;
    }
  }
  
  
  /** Returns the unit "s". */
  public static Unit getSecond(Environment env) {
    if (!secondChecked) {
      fetchSecond(env);
    }
    return second;
  }

  /**
   * Fetch the value for "s" from the unit manager.
   */
  private synchronized static void fetchSecond(Environment env) {
    if (!secondChecked) {
      second = env.getUnitManager().getUnit("s");

      if (second == null) {
        env.outputln("GraphicsUtils.getSecond:  Can't get unit 's'.  Animations may not work correctly.");
      }
      secondChecked = true;
    }
  }

  /** Returns the unit "radian". */
  public static Unit getRadian(Environment env) {
    if (!radianChecked) {
      fetchRadian(env);
    }
    return radian;
  }

  /** Returns the passed value in radians or throws a ConformanceException. */
  public static Numeric getValueInRadians(Unit angle, Environment env) 
      throws ConformanceException, NumericException {
    // This throws ConformanceException unless the angle has the dimensions of radian. For example,
    // 180 degrees gives PI.
    return UnitMath.divideConformal(angle, getRadian(env));
  }

  
  /**
   * Fetch the value for "radian" from the unit manager.
   */
  private synchronized static void fetchRadian(Environment env) {
    if (!radianChecked) {
      radian = env.getUnitManager().getUnit("radian");

      if (radian == null) {
        env.outputln("GraphicsUtils.getRadian:  Can't get unit 'radian'.  Graphics may not work correctly.");
      }
      radianChecked = true;
    }
  }
  
  
  /** Returns the unit "degree". */
  public static Unit getDegree(Environment env) {
    if (!degreeChecked) {
      fetchDegree(env);
    }
    return degree;
  }

  /**
   * Fetch the value for "degree" from the unit manager.
   */
  private synchronized static void fetchDegree(Environment env) {
    if (!degreeChecked) {
      degree = env.getUnitManager().getUnit("degree");

      if (degree == null) {
        env.outputln("GraphicsUtils.getDegree:  Can't get unit 'degree'.  Graphics may not work correctly.");
      }
      degreeChecked = true;
    }
  }
  
  /** Returns a length of 0 inches.  Return value may not be valid */
  public static Unit getZeroLength(Environment env) {
    Unit n = null;
    try {
      // If the multiply throws, n stays null.
      n = UnitMath.multiply(CalriraInt.ZERO, getInch(env));
    } catch (NumericException e) {
      // We know this is not an invalid denominator and not a matrix
    }
    return n;
  }
  
  
  /** Returns 1/72 of an inch. */
  public static Unit getSeventySecondInch(Environment env) {
    Unit num;
    
    try {
      // 1/72 inch is one point, about 0.3528 mm.
      num = UnitMath.divide(getInch(env), DimensionlessUnit.construct(72));
    } catch (NumericException e) {
      env.outputln("GraphicsUtils.getSeventySecondInch: problem dividing:\n  " + e);
      num = null;
    }
    return num;
  }

  
  /** Returns 72 per inch. */
  public static Unit get72PerInch(Environment env) {
    Unit num;
    
    try {
      Unit inch = getInch(env);
      // This is points per inch, used to convert lengths to point counts.
      num = UnitMath.divide(DimensionlessUnit.construct(72),inch);
    } catch (NumericException e) {
      env.outputln("GraphicsUtils.get72PerInch: problem dividing:\n  " + e);
      num = null;
    }
    return num;
  }
  
  
  /**
   * Essentially this is java.awt.Color.getRGB(), but avoids the
   * performance hit of constructing a java.awt.Color object.  Returns
   * the RGB value represented by the passed red, green, blue, and an
   * assumed full alpha component.
   */
  public static int packColor(int r, int g, int b) {
    // The components are not masked, so each must lie in 0..255 or it will spill into the
    // neighbouring channel. Here, red 255, green 128 and blue 0 pack to 0xFFFF8000.
    return   (0xff << 24) | r<<16 | g<<8 | b;
  }
  
  
  /**
   * Essentially this is java.awt.Color.getRGB(), but avoids the
   * performance hit of constructing a java.awt.Color object.  Returns
   * the RGB value represented by the passed red, green, blue, and alpha.
   */
  public static int packColor(int r, int g, int b, int a) {
    // An alpha of 128 or more sets the sign bit, so the packed value is a negative int.
    return      a<<24 | r<<16 | g<<8 | b;
  }

  
  /**
   * Returns the RGB value represented by the passed red, green, and blue.
   * The passed rgba values must be between 0 and 1.  For efficiency,
   * they will not be range-checked for validity.
   */
  public static int packColor(double r, double g, double b) {
    // The values are truncated, not rounded: 1.0 becomes 255 and 0.5 becomes 127.
    return packColor((int)(r*255), (int)(g*255), (int)(b*255));
  }

  
  /**
   * Returns the RGB value represented by the passed  red, green, blue, and alpha values.
   * The passed rgba values must be between 0 and 1.  For efficiency,
   * they will not be range-checked for validity.
   */
  public static int packColor(double r, double g, double b, double a) {
    return packColor((int)(r*255), (int)(g*255), (int)(b*255), (int)(a*255));
  }

  
  /**
   * Returns the alpha component as a double from 0 to 1.
   */
  public static double getAlphaDouble(CalriraColor c) {
    return c.getAlpha()/255.0;
  }
  
  /**
   * Returns a new CalriraColor with the alpha multiplied by the specified factor.
   */
  public static CalriraColor multiplyAlpha(CalriraColor c, double alpha) {
    // The new alpha is truncated. A factor in 0..1 keeps it within 0..255; for example, 255 * 0.5
    // gives 127.
    return new BasicCalriraColor(c.getRed(), c.getGreen(), c.getBlue(), (int) (c.getAlpha()*alpha));
  }
  
  /**
   * Returns a string containing the alpha component in the range from 0 to 1.
   */
  public static String getAlphaString(CalriraColor c) {
    // Alpha 128 gives "0.502", and 255 gives "1".
    return decimal3.format(getAlphaDouble(c));
  }
  
  /** 
   * Returns a number formatted with up to 3 decimal places.
   */
  public static String formatDouble(double d) {
    return decimal3.format(d);
  }

  
  /**
   * Returns a new ListExpression containing the RGBA values from 0 to 255.
   */
  public static ListExpression ARGBToIntListExpression(int ARGB) {
    BasicListExpression result = new BasicListExpression(4);

    result.appendChild(DimensionlessUnitExpression.construct((ARGB >>> 16) & 255));
    result.appendChild(DimensionlessUnitExpression.construct((ARGB >>>  8) & 255));
    result.appendChild(DimensionlessUnitExpression.construct((ARGB       ) & 255));
    // Alpha is extracted last even though it is packed in the top byte. The result order is R, G,
    // B, A. The unsigned shift keeps alpha in 0..255, so 0x80FF0000 gives [255, 0, 0, 128].
    result.appendChild(DimensionlessUnitExpression.construct((ARGB >>> 24) & 255));

    return result;
  }

  
  /**
   * Returns a new ListExpression containing the RGBA values from 0 to 1 as rationals.
   */
  public static ListExpression ARGBToRationalListExpression(int ARGB) {
    BasicListExpression result = new BasicListExpression(4);

    int color = 255;
    try {
      // Each channel becomes n/255 as an exact rational, so 128 gives 128/255. The denominator is
      // the constant 255, so the empty catch never fires.
      result.appendChild(DimensionlessUnitExpression.construct(CalriraRational.construct((ARGB >>> 16) & 255, color)));
      result.appendChild(DimensionlessUnitExpression.construct(CalriraRational.construct((ARGB >>>  8) & 255, color)));
      result.appendChild(DimensionlessUnitExpression.construct(CalriraRational.construct((ARGB       ) & 255, color)));
      result.appendChild(DimensionlessUnitExpression.construct(CalriraRational.construct((ARGB >>> 24) & 255, color)));
    } catch (InvalidDenominatorException ide) {}

    return result;
  }

  
  /**
   * Returns a grayscale value from the RGB value passed in.
   */
  public static short packedToGrayscaleShort(int rgb) {
    // This is an unweighted mean of R, G and B that ignores alpha. Pure red gives 255/3 = 85.
    return (short) (((rgb >>> 16 & 0xFF) + (rgb >>> 8 & 0xFF) + (rgb & 0xFF)) / 3);
  }

  
  /**
   * Returns a grayscale value from the RGB value passed in.
   */
  public static double packedToGrayscaleDouble(int rgb) {
    // The result lies in 0..255, not 0..1.
    return ((rgb >>> 16 & 0xFF) + (rgb >>> 8 & 0xFF) + (rgb & 0xFF)) / 3.0;
  }
  
  
  public static int redFromPacked(int rgb) { return (rgb >>> 16 & 0xFF); }
  public static int greenFromPacked(int rgb) { return (rgb >>>  8 & 0xFF); }
  public static int blueFromPacked(int rgb) { return (rgb & 0xFF); }
  
  /**
   * Returns a packed grayscale color from a value from zero to 255.
   */
  public static int intToGrayscalePacked(int val) {
    return packColor(val, val, val);
  }
  
  /** returns a grayscale value from 0 to 255 from a double from 0 to 1.
      Returned value is packed into an RGB int. */
  public static int doubleToGrayscalePacked(double val) {
    return packColor(val, val, val);
  }


  /** Returns an array of Strings that are format writers supported by
   *  this platform, or null if none are known. */
  private static String[] getWriterFormatNames(Environment env) {
    if (hasImageIO()) {
      try {
        Method m = imageIOClass.getMethod("getWriterFormatNames", (Class[]) null);

        // If ImageIO reflection fails, the failure is logged and execution falls through to the
        // Android list.
        return (String[]) m.invoke(null, (Object[]) null);
      } catch (Exception e) {
        env.outputln("GraphicsUtils:getWriterFormatNames:\n  " + e);
      }
    }
    
    if (hasAndroidBitmap()) {
      // Return the formats supported by Android Bitmap.compress
      String[] mimeFormats = {
          "JPEG", "JPG", "PNG", "WEBP"
      };
      // These are the names accepted on Android, including "JPG" as an alias.
      return mimeFormats;
    }

    return null;
  }
  
  /**
   * Guess an image type based on file extension.
   * This picks a default type to use if the user does not specify one.
   *
   * However, it will return an unknown type if explicitly specified.
   */
  public static String guessFormat(Object filename, Environment env) {
    String type;
    
    if (filename instanceof File) {
      String f = ((File) filename).getName();
      
      // Only the text after the last dot counts, so "a.b.png" gives "png".
      int lastDot = f.lastIndexOf('.');

      if (lastDot == -1) {
        // Nothing found
        env.outputln("Warning:  No extension specified on image file '" + f +
                     "'.  Image file will probably not render correctly.");

        printRecognizedFormats(env);
        type = null;
      } else {
        // Some extension found
        type = f.substring(lastDot+1);
        
        // Also, I'd like to check to see if it's a valid file type for
        // this platform while we're at it.
        String formatNames[] = getWriterFormatNames(env);
        boolean ok = false;
        if (formatNames != null) {
          for (String nextFormat : formatNames) {
            // The comparison is case-insensitive, so "PNG" matches "png".
            if (nextFormat.equalsIgnoreCase(type)) {
              ok = true;
              break;
            }
          }
        }

        // An unrecognized extension still gets returned; the user is only warned.
        if (!ok) {
          env.outputln("Warning:  unknown extension '" + type +
                       "' when writing image file '" +
                       ((File) filename).getName() +
                       "'.  Image file will probably not render correctly.");
          
          printRecognizedFormats(env);
        }
      }
    } else {
      // No filename parameter specified.  
      env.outputln("Error:  No format specified when writing image.  Image file will probably not render correctly.");
      printRecognizedFormats(env);
      // Anything that is not a File gives a null format.
      type = null;
    }
    return type;
  }

  /**
   * Helper method for guessFormat() that will print out the file
   * types supported
   */
  private static void printRecognizedFormats(Environment env) {
    env.outputln("The file formats supported for writing by your Java platform are: ");
    
    String formatNames[] = getWriterFormatNames(env);
    if (formatNames != null) {
      for (String nextFormat : formatNames) {
        env.output("\"" + nextFormat + "\" ");
      }
    }
    env.outputln(".");
    env.outputln("To force writing to a file without a recognized extension, instead use the method:");
    env.outputln("   g.writeFormat[\"filename\", \"format\" ... ]");
    env.outputln("      where \"format\" is one of the format strings listed above.");
  }


  /**
   * Construct a CalriraImage object from a platform-dependent image.
   * Returns null if the image can't be wrapped.
   */
  public static CalriraImage constructCalriraImage(Object image, String imageHint, Environment env) {
    if (image == null)
      return null;

    if (isBufferedImage(image)) {
      try {
        Class clazz = image.getClass();
        // Wrapper classes are loaded by name so this class compiles and loads without AWT or
        // Android present. The order is BufferedImage wrapper, Android wrapper, then generic
        // java.awt.Image wrapper. Each failure is logged and falls through to the next.
        clazz = Class.forName("calrira.graphics.CalriraBufferedImage");
        if (clazz != null) {
          Class params[] = {getBufferedImageClass(), String.class};
          Constructor c = clazz.getConstructor(params);
          Object args[] = {image, imageHint};
          return (CalriraImage) c.newInstance(args);
        }
      } catch (Exception e) {
        env.outputln("Couldn't find calrira.graphics.ImageIOImageLoader:\n  " + e);
      }
    }

    if (hasAndroidBitmap()) {
      try {
        Class clazz = image.getClass();
        clazz = Class.forName("calrira.android.CalriraBitmap");
        if (clazz != null) {
          Class params[] = {bitmapClass, String.class};
          Constructor c = clazz.getConstructor(params);
          Object args[] = {image, imageHint};
          return (CalriraImage) c.newInstance(args);
        }
      } catch (Exception e) {
        env.outputln("Couldn't find calrira.android.CalriraBitmap:\n  " + e);
      }
    }

    try {
      Class clazz = image.getClass();
      clazz = Class.forName("calrira.graphics.BasicCalriraImage");
      Class imageClazz = image.getClass();
      imageClazz = Class.forName("java.awt.Image");
      if (clazz != null) {
        Class params[] = {imageClazz, String.class};
        Constructor c = clazz.getConstructor(params);
        Object args[] = {image, imageHint};
        return (CalriraImage) c.newInstance(args);
      }
    } catch (Exception e) {
      env.outputln("Couldn't find calrira.graphics.CalriraBitmap:\n  " + e);
    }

    // This is reached only when every wrapper failed to construct.
    return null;
  }



  /**
   * For Android image loading.  Given a (possibly relative) file path, return
   * an absolute path based on where on the file system it could be.
   */
  public static File possiblyFixRelativePath(File filename) {
    // Only relative paths on Android are changed. "pic.png" becomes a file named pic.png in the
    // "calrira" directory of external storage. Any reflection failure leaves the path unchanged,
    // without output.
    if (hasAndroidBitmap() && ! filename.isAbsolute()) {
      try {
        Class clazz = filename.getClass();
        clazz = Class.forName("android.os.Environment");
        if (clazz != null) {
          Method m = clazz.getMethod("getExternalStorageDirectory", (Class[]) null);
          Object args[] = null;
          File base = (File) m.invoke(null, (Object[]) args);
          File directory = new File(base, "calrira");
          filename = new File(directory, filename.toString());
        }
      } catch (Exception e) {
      }
    }
    return filename;
  }



  /**
   * For a point (x,y) on a circle with center (xc,yc) and radius r, return the x value of 
   * the angle rotated on the circle from the x-axis by angle theta.  rotateY
   * returns the corresponding y value.  rotateY is the sine analog of the cosine rotateX.
   * @param x The x coordinate of the point to rotate
   * @param y The y coordinate of the point to rotate
   * @param xc the x coordinate of the circle's center.
   * @param yc The y coordinate of the circle's center.
   * @param theta The rotation angle in radians.
   */
  public static Unit rotateX(Unit x, Unit y, Unit xc, Unit yc, double theta)
      throws ConformanceException, NumericException {
    CalriraFloat cos_theta = new CalriraFloat(Math.cos(theta));
    CalriraFloat sin_theta = new CalriraFloat(Math.sin(-theta));
    Unit xDiff = UnitMath.subtract(x,xc);
    Unit yDiff = UnitMath.subtract(yc,y);
    // This is xc + cos(theta)*dx + sin(theta)*dy, with dx = x-xc and dy = y-yc. Rotating (1,0)
    // about (0,0) by PI/2 gives x = 0.
    return UnitMath.add(UnitMath.add(xc, UnitMath.multiply(cos_theta, xDiff)), 
                 UnitMath.multiply(sin_theta, yDiff));
  }

  /**
   * For a point (x,y) on a circle with center (xc,yc) and radius r, return the y value of 
   * the angle rotated on the circle from the x-axis by angle theta.  rotateX
   * returns the corresponding x value.  rotateX is the cosine analog of the sine rotateY.
   * @param x The x coordinate of the point to rotate
   * @param y The y coordinate of the point to rotate
   * @param xc the x coordinate of the circle's center.
   * @param yc The y coordinate of the circle's center.
   * @param theta The rotation angle in radians.
   */
  public static Unit rotateY(Unit x, Unit y, Unit xc, Unit yc, double theta)
  throws ConformanceException, NumericException {
    CalriraFloat cos_theta = new CalriraFloat(Math.cos(theta));
    CalriraFloat sin_theta = new CalriraFloat(Math.sin(-theta));
    Unit xDiff = UnitMath.subtract(x,xc);
    Unit yDiff = UnitMath.subtract(yc,y);
    // This is yc - sin(theta)*dx + cos(theta)*dy. For (1,0) about (0,0) with theta = PI/2, the
    // result is y = -1. So with y growing downward, the point turns counterclockwise as seen on
    // screen.
    return UnitMath.subtract(UnitMath.add(yc, UnitMath.multiply(sin_theta, xDiff)),
                 UnitMath.multiply(cos_theta, yDiff));
  }

  /**
   * Returns the image, written in the given format, as a base-64 encoded String.
   */
  public static String toBase64(CalriraImage fi, String format, Environment env)
      throws CalriraSecurityException, InvalidArgumentException, NotSupportedException,
             CalriraIOException {
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();

      // The whole encoded image is held in memory before Base64 encoding.
      fi.write(out, format, env);

      return Base64.encodeBytes(out.toByteArray());
    } catch (IOException e) {
      // Only the message of the IOException is kept in the wrapper.
      throw new CalriraIOException("Animation.toBase64:  IO Exception:\n  " + e.getMessage(), null);
    }
  }

  /**
   * Creates a grayscale image from the real parts of a ComplexArray2D,
   * normalizing the array first if it is not in the range 0 to 1.
   */
  public static CalriraImage createImageFromComplexArray2D(ComplexArray2D ca, 
                                                         int x, int y,
                                                         Environment env)
  throws NotSupportedException {
    CalriraImage result;

    // isMask true makes this a grayscale image.
    CalriraImage fi = constructWritableCalriraImage(x, y, true, "<<From ComplexArray2D>>", env);
    int background = BasicCalriraColor.BLACK.getPacked();

    // Array rows map to image y and array columns to image x.
    int rowCount = ca.getRowCount();
    int columnCount = ca.getColumnCount();

    // First of all, is this array already normalized into the range 0 to 1?
    if (ca.getMinReal() < 0  ||  ca.getMaxReal() > 1  ||
        ca.getMinImaginary() < 0  ||  ca.getMaxImaginary() > 1) {
       ca = ca.normalize(0,1,0,1);
    }

    // If the dimensions are too big for the image, fill the image with the background.
    if (rowCount > y  ||  columnCount > x) {
      for (int j = 0; j < y; j++)
        for (int i = 0; i < x; i++) {
          fi.setPixelPacked(i, j, background);
        }
    }

    // Now, fill pixels up to the dimension of the smaller of the accumulator and the image.
    if (columnCount < x) x = columnCount;
    if (rowCount < y) y = rowCount;

    for (int j = 0; j < y; j++) {
      ComplexArray row = ca.getRow(j);
      for (int i = 0; i < x; i++) {
        fi.setPixelPacked(i, j, doubleToGrayscalePacked(row.getReal(i)));
      }
    }

    result = fi;
    return result;
  }


  /**
   * Creates an image of the logarithm of the magnitudes of a ComplexArray2D.
   * Magnitudes whose natural logarithm is below -MIN are drawn in the
   * background color.  If "bytes" is true, magnitudes are scaled by 1/255,
   * otherwise the array is normalized.  If "color" is true, the phase is
   * encoded in the red channel and the magnitude in green and blue.
   *
   * Also, if "centered" is true, shift the image to place the zero frequency in the center of the image.
   */
  public static CalriraImage createLogImageFromComplexArray2D(ComplexArray2D rawCA,
                                                            int x,
                                                            int y,
                                                            boolean bytes,
                                                            boolean color,
                                                            boolean centered,
                                                            Environment env)
  throws NotSupportedException {

    // After this call, the real part holds the magnitude and the imaginary part holds the phase.
    ComplexArray2D ca = rawCA.toMagnitudePhase();

    CalriraImage fi = constructWritableCalriraImage(x, y, !color, "<<From ComplexArray2D>>", env);
    int background = BasicCalriraColor.BLACK.getPacked();

    int rowCount = ca.getRowCount();
    int columnCount = ca.getColumnCount();
    // Columns map to image x and rows to image y, so the x shift comes from the column count. For
    // 5 columns, centerX is 3, so column 0 lands at x = 3.
    int centerX = centered ? (columnCount + 1) / 2 : 0;
    int centerY = centered ? (rowCount + 1) / 2 : 0;

    double maxima = 1;
    if (!bytes) {
      // The magnitudes are normalized to 0..1 and the phases to -PI..PI, the range the hue formula
      // below expects.
      ca = ca.normalize(0, maxima, -Math.PI, Math.PI);
    }

    // If the dimensions are too big for the image, fill the image with the background.
    if (rowCount > y  ||  columnCount > x) {
      for (int j = 0; j < y; j++)
        for (int i = 0; i < x; i++) {
          fi.setPixelPacked(i, j, background);
        }
    }

    // In bytes mode, magnitudes are assumed to lie in 0..255 and are brought to 0..1 instead of
    // being normalized.
    double factor = (bytes ? (1 / 255.0) : 1);


    for (int j = 0; j < y; j++) {
      ComplexArray row = ca.getRow(j);
      for (int i = 0; i < x; i++) {
        double t = row.getReal(i) * factor;
        // A magnitude of exactly 0 gives a log of negative infinity, so temp3 is below 0 and the
        // pixel becomes background.
        double temp2 = Math.log(t);
        double temp3 = temp2 + MIN;

        int pixel;
        // ln t < -MIN means t < e^-17, about 4.1e-8. Anything that small is drawn as background.
        if (temp3 < 0) {
          pixel = background;
        } else if (color) {
          double mag = temp3 / MIN;
          // Brightness is sqrt((ln t + MIN) / MIN). t = 1 gives 1, and t = e^-8.5 gives sqrt(0.5),
          // about 0.707.
          double brightness = Math.pow(mag, 0.5);
          // Phase -PI maps to hue 0, 0 to 0.5, and PI to 1. The hue goes into red, and the
          // brightness into green and blue.
          double hue = (row.getImag(i) + Math.PI) / (2 * Math.PI);
          pixel = packColor(hue, brightness, brightness);
        } else {
          pixel = doubleToGrayscalePacked(Math.pow(temp3 / MIN, 0.5));
        }
        // The modulo wraps shifted pixels around the array's own dimensions, so the zero frequency
        // moves to the middle when centered.
        fi.setPixelPacked((i + centerX) % columnCount, (j + centerY) % rowCount, pixel);
      }
    }
    return fi;
  }


  public static ComplexArray2D createComplexArray2DFromImage(CalriraImage fi)
  throws NotSupportedException {

    int width = fi.getWidth();
    int height = fi.getHeight();

    ComplexArray rows[] = new ComplexArray[height];
    for (int row = 0; row < height; row++) {
      ComplexArray nextRow = new ComplexArray(width);
      rows[row] = nextRow;

      for (int pos = 0; pos < width; pos++) {
        // Each cell's real part is the pixel's RGB mean in 0..255.
        nextRow.setReal(pos, packedToGrayscaleDouble(fi.getPixelPacked(pos, row)));
      }
    }

    ComplexArray2D result = new ComplexArray2D(rows);
    return result;
  }



  /**
   * Create a ComplexArray from a bitmap image that is judged to be a "logarithm" image, like the
   * ones created by our createLogImageFromComplexArray2D routine above.
   */
  public static ComplexArray2D createComplexArray2DFromLogImage(CalriraImage fi, boolean centered)
  throws NotSupportedException {
    double factor = 255.0;

    int width = fi.getWidth();
    int height = fi.getHeight();

    ComplexArray rows[] = new ComplexArray[height];
    int centerX = centered ? (width + 1) / 2 : 0;
    int centerY = centered ? (height + 1) / 2 : 0;

    // All rows are allocated before the fill loop because, when centered, pixels are written to
    // shifted rows rather than in row order.
    for (int row = 0; row < height; row++) {
      ComplexArray nextRow = new ComplexArray(width);
      rows[row] = nextRow;
    }

    for (int row = 0; row < height; row++) {
      for (int pos = 0; pos < width; pos++) {

        int packed = fi.getPixelPacked(pos, row);
        double mag = greenFromPacked(packed) / factor;

        // Inverts the brightness mapping of createLogImageFromComplexArray2D: a brightness b =
        // sqrt((ln t + MIN) / MIN) gives t = exp(MIN*b*b - MIN). The trailing factor of 255
        // matches that routine's "bytes" scaling. Green 255 gives exp(0)*255 = 255, and green 0
        // gives exp(-17)*255, about 1.06e-5.
        double magInv = Math.exp(mag * (MIN * mag) - MIN) * factor;

        // Red 0 maps to a phase of -PI and red 255 to PI. This inverts the hue encoding in the
        // color log image.
        double phase = (redFromPacked(packed) / factor) * (2 * Math.PI) - Math.PI;
        // Undoes the forward shift. With height 5, centerY is 3, so image row 3 goes back to array
        // row 0. Adding height before the modulo keeps the index non-negative. Both routines use
        // (n+1)/2, so odd sizes round-trip too.
        rows[(row - centerY + height) % height].set((pos - centerX + width) % width,
                                                   magInv * Math.cos(phase),
                                                   magInv * Math.sin(phase));
      }
    }

    ComplexArray2D result = new ComplexArray2D(rows);
    return result;
  }


}
