package calrira.graphics;

import calrira.errors.ConformanceException;
import calrira.errors.NotRealException;
import calrira.expr.Environment;
import calrira.numeric.InvalidDenominatorException;
import calrira.numeric.Numeric;
import calrira.numeric.NumericException;
import calrira.numeric.NumericMath;
import calrira.numeric.OverlapException;
import calrira.units.DimensionManager;
import calrira.units.DimensionlessUnit;
import calrira.units.Unit;
import calrira.units.UnitMath;

/** This represents an arbitrary transform from surface (and canvas) coordinates
to user coordinates or back, or anything similar.  It is roughly equivalent
to the PDF and SVG "concatenation matrix"
CTM = | a  b  c  d  e  f | where as one would expect,
x1 = ax+cy+e and y1 = bx+dy+f
and the components C may be null to represent zero.  The coordinates are
the output independent variables.
*/
public class CoordinateTransformer {
  /**
   * The type values are bit flags combined with | in multiply, so a product is TYPE_IDENTITY only
   * when both factors are. TYPE_UNKNOWN sets all three bits, so an arbitrary or inverted transform
   * always reports true from containsRotateOrSkew().
   */
  private static final int TYPE_IDENTITY = 0;
  private static final int TYPE_TRANSLATE = 1;
  private static final int TYPE_SCALE = 2;
  private static final int TYPE_ROTATE_OR_SKEW = 4;
  private static final int TYPE_UNKNOWN = 7;

  private Unit scaleX, scaleY;     // The "a" and "d" coordinates
  private Unit skewY, skewX;       // The "b" and "c" coordinates
  private Unit translateX, translateY;  // The "e" and "f" coordinates
  private Unit[] vector;           // The vector of coefficients |a|-|f|
  private double[] doubleVector;   // The vector of coefficients |a|-|f| as a 
                                   // double in units of meters (or whatever)
  private float[] floatVector;
  private float[] androidVector;

  /**
   * This is a bitwise OR of the TYPE_ constants.
   */
  private int transformType;


  /**
   * This is a shared instance, so its lazily filled coefficient caches are shared by every user of
   * IDENTITY.
   */
  public static final CoordinateTransformer IDENTITY = new CoordinateTransformer(
                            TYPE_IDENTITY,
                            DimensionlessUnit.ONE,  // scaleX
                            null,                   // skewY
                            null,                   // skewX
                            DimensionlessUnit.ONE,  // scaleY
                            null,                   // translateX
                            null                    // translateY
                            );


  // The fully-arbitrary transformation
  private CoordinateTransformer(int transformType,
                                Unit scaleX,
                                Unit skewY,
                                Unit skewX,
                                Unit scaleY,
                                Unit translateX,
                                Unit translateY) {
    this.transformType = transformType;

    // Zero components are stored as null (see zeroToNull), so a null field always means zero. The
    // null-aware add, subtract, multiply and negate helpers below can then drop those terms.
    this.scaleX    = zeroToNull(scaleX);
    this.skewY     = zeroToNull(skewY);
    this.skewX     = zeroToNull(skewX);
    this.scaleY    = zeroToNull(scaleY);
    this.translateX      = zeroToNull(translateX);
    this.translateY      = zeroToNull(translateY);
                              
    this.vector = null;
    this.doubleVector = null;
    this.floatVector = null;
  }


  /** Converts lengths to dimensionless values by multiplying them by the
   *  specified unit, or returns the original value if it is already
   *  dimensionless.
   */
  public Unit lengthToDimensionless(Unit len, Unit unitToDivideBy) throws NumericException {
    // Null and dimensionless values are returned unchanged. A value with dimensions is multiplied
    // by unitToDivideBy.
    if (len != null && !UnitMath.isDimensionless(len))
      return UnitMath.multiply(len, unitToDivideBy);
    else
      return len;
  }
  

  /** Returns the vector of coefficients [ a b c d e f ] ordered specifically this
  way. */
  public Unit[] getCoefficients() {
    if (this.vector == null) {
      this.vector = new Unit[] {
        nullToZero(scaleX),
        nullToZero(skewY),
        nullToZero(skewX),
        nullToZero(scaleY),
        nullToZero(translateX),
        nullToZero(translateY)
      };
    }

    return this.vector;
  }


  /** Returns the vector of coefficients [ a b c d e f ] ordered specifically this
  way, with the translation components made dimensionless. */
  public Unit[] getCoefficients(Unit unitToDivideBy) throws NumericException {
    // This overload shares this.vector with getCoefficients(). Whichever runs first fills the
    // array, and later calls return that same array. So unitToDivideBy only takes effect when this
    // call comes first, and callers share the array and must not modify it.
    if (this.vector == null) {
      this.vector = new Unit[] {
        nullToZero(scaleX),
        nullToZero(skewY),
        nullToZero(skewX),
        nullToZero(scaleY),
        lengthToDimensionless(nullToZero(translateX), unitToDivideBy),
        lengthToDimensionless(nullToZero(translateY), unitToDivideBy)
      };
    }

    return this.vector;
  }


  /** Returns the vector of coefficients [ a b c d e f ] ordered specifically this
  way as double values.  Any non-dimensionless units cause an exception to be thrown. */
  public double[] getCoefficientsDouble(Unit unitToDivideBy) throws NotRealException, NumericException {
    // The array is filled once per instance, so the unitToDivideBy of the first call stays in the
    // cached values and is ignored afterwards. getCoefficientsFloat and getAndroidMatrix follow
    // the same rule, each with its own cache.
    if (this.doubleVector == null) {
      this.doubleVector = new double[] {
        UnitMath.getDoubleValue(nullToZero(scaleX)),
        UnitMath.getDoubleValue(nullToZero(skewY)),
        UnitMath.getDoubleValue(nullToZero(skewX)),
        UnitMath.getDoubleValue(nullToZero(scaleY)),
        UnitMath.getDoubleValue(lengthToDimensionless(nullToZero(translateX), unitToDivideBy)),
        UnitMath.getDoubleValue(lengthToDimensionless(nullToZero(translateY), unitToDivideBy))
        };
    }

    return this.doubleVector;
  }


  /** Returns the vector of coefficients [ a b c d e f ] ordered specifically this
  way as float values.  Any non-dimensionless units cause an exception to be thrown. */
  public float[] getCoefficientsFloat(Unit unitToDivideBy) throws NotRealException, NumericException {
    if (this.floatVector == null) {
      this.floatVector = new float[] {
        UnitMath.getFloatValue(nullToZero(scaleX)),
        UnitMath.getFloatValue(nullToZero(skewY)),
        UnitMath.getFloatValue(nullToZero(skewX)),
        UnitMath.getFloatValue(nullToZero(scaleY)),
        UnitMath.getFloatValue(lengthToDimensionless(nullToZero(translateX), unitToDivideBy)),
        UnitMath.getFloatValue(lengthToDimensionless(nullToZero(translateY), unitToDivideBy))
        };
    }

    return this.floatVector;
  }


  /** Returns the android matrix for this coordinate transformer
   * in the order that the android matrix wants it, which is a row-major
   * 3x3 matrix [ a c e b d f 0 0 1 ].
   */
  public float[] getAndroidMatrix(Unit unitToDivideBy) throws NotRealException, NumericException {
    // This is a row-major 3x3 [a c e; b d f; 0 0 1], unlike the [a b c d e f] order of
    // getCoefficients.
    if (this.androidVector == null) {
      this.androidVector = new float[] {
        UnitMath.getFloatValue(nullToZero(scaleX)),
        UnitMath.getFloatValue(nullToZero(skewX)),
        UnitMath.getFloatValue(lengthToDimensionless(nullToZero(translateX), unitToDivideBy)),
        UnitMath.getFloatValue(nullToZero(skewY)),
        UnitMath.getFloatValue(nullToZero(scaleY)),
        UnitMath.getFloatValue(lengthToDimensionless(nullToZero(translateY), unitToDivideBy)),
        0, 0, 1f
        };
    }

    return this.androidVector;
  }

  public Unit getA() {return nullToZero(scaleX);}
  public Unit getB() {return nullToZero(skewY);}
  public Unit getC() {return nullToZero(skewX);}
  public Unit getD() {return nullToZero(scaleY);}
  public Unit getE() {return nullToZero(translateX);}
  public Unit getF() {return nullToZero(translateY);}



  /* =========================================================================
  =======================   STATIC CONSTRUCTORS   ==========================
  ========================================================================= */


  public static CoordinateTransformer makeTranslate(Unit translateX, 
                                                    Unit translateY, 
                                                    Environment env) {

    return new CoordinateTransformer(
      TYPE_TRANSLATE,
      DimensionlessUnit.ONE, // scaleX
      null,                  // skewY
      null,                  // skewX
      DimensionlessUnit.ONE, // scaleY
      translateX,
      translateY);
  }

  public static CoordinateTransformer makeScale(Unit scaleX, 
                                                Unit scaleY, 
                                                Environment env) {

    return new CoordinateTransformer(
      TYPE_SCALE,
      scaleX,
      null,                  // skewY
      null,                  // skewX
      scaleY,
      null,                  // translateX
      null);                 // translateY
  }

  public static CoordinateTransformer makeScaleAndTranslate(Unit scaleX, 
                                                            Unit scaleY, 
                                                            Unit translateX, 
                                                            Unit translateY, 
                                                            Environment env) {

    return new CoordinateTransformer(
      TYPE_SCALE | TYPE_TRANSLATE,
      scaleX,
      null,          // skewY
      null,          // skewX
      scaleY,
      translateX,
      translateY);
  }

  public static CoordinateTransformer makeScaleAround(Unit scaleX, 
                                                      Unit scaleY, 
                                                      Unit scaleAboutX, 
                                                      Unit scaleAboutY, 
                                                      Environment env) throws NumericException, ConformanceException {
    //aboutX = a*aboutX + e   and so e = aboutX*(1 - a)
    Unit translateX = UnitMath.multiply(scaleAboutX, UnitMath.subtract(DimensionlessUnit.ONE, scaleX));
    // This follows the same rule as x. Example: scaling by 2 about 5 gives e = 5*(1-2) = -5, and
    // 2*5 - 5 = 5 keeps the centre fixed.
    Unit translateY = UnitMath.multiply(scaleAboutY, UnitMath.subtract(DimensionlessUnit.ONE, scaleY));

    return new CoordinateTransformer(
      TYPE_SCALE | TYPE_TRANSLATE,
      scaleX,
      null,          // skewY
      null,          // skewX
      scaleY,
      translateX,
      translateY);
  }

  /** This takes a source rectangle and destination rectangle with an optional
  * rotation around the destination point, and returns a transform that
  * performs the scaling and rotation to fit. */
  public static CoordinateTransformer makeScaleInto(Unit origX,
                                                    Unit origY,
                                                    Unit origWidth,
                                                    Unit origHeight,
                                                    Unit destX,
                                                    Unit destY,
                                                    Unit destWidth,
                                                    Unit destHeight,
                                                    Unit rotation,
                                                    boolean preserveAspectRatio,
                                                    Environment env) throws NumericException, ConformanceException, OverlapException {
    Unit scaleX,scaleY;

    scaleX = UnitMath.divide(destWidth,origWidth);
    scaleY = UnitMath.divide(destHeight,origHeight);

    if (preserveAspectRatio) {
      // Both axes take the smaller factor, so the source fits inside the destination. Example: 100
      // x 50 into 200 x 200 gives scaleX 2 and scaleY 4, and both become 2.
      if (UnitMath.compare(scaleX, scaleY) < 0) {
        scaleY = scaleX;
      } else {
        scaleX = scaleY;
      }
    }


    CoordinateTransformer rotationTransform;  // OK to be null
    CoordinateTransformer scaleTransform; // Always non-null

    // The rotation centre is the destination corner. The scale step below maps (origX, origY) onto
    // that corner, since its translation is destX - origX*scaleX.
    if (rotation != null) {
      rotationTransform = makeRotateAround(rotation, destX, destY, env);
    } else {
      rotationTransform = null;
    }

    // First the scale.
    scaleTransform = makeArbitrary(
        scaleX,                                               // scaleX
        null,                                                 // skewY
        null,                                                 // skewX
        scaleY,                                               // scaleY
        UnitMath.subtract(destX, UnitMath.multiply(origX, scaleX )),  // translateX
        UnitMath.subtract(destY, UnitMath.multiply(origY, scaleY )),  // translateY
        env);

    // Then the rotation.
    if (rotationTransform != null) {
      // rotation * scale means points are first scaled into the destination rectangle, then
      // rotated about (destX, destY).
      scaleTransform = multiply(rotationTransform, scaleTransform);
    }

    return scaleTransform;
  }



  public static CoordinateTransformer makeRotate(Unit angle, Environment env) throws NumericException, ConformanceException {
    Numeric angleRadians;
    DimensionlessUnit cosAngle;
    DimensionlessUnit sinAngle;

    // This is basically how it goes, according to the formal spec:
    //   SP(x,y) = | a c e | * |x| = |ax+cy+e| = |x1|
    //             | b d f |   |y|   |bx+dy+f|   |y1|
    //             | 0 0 1 |   |1|   |    1  |   |1|
    //
    // We'll say:
    //                            |cos(a)  sin(a)           0 |
    //   | original_a   original_c   original_e | * |-sin(a) cos(a)           0 |
    //   | original_b   original_d   original_f |   |      0      0           1 |
    //

    angleRadians = GraphicsUtils.getValueInRadians(angle, env);

    cosAngle = DimensionlessUnit.construct(NumericMath.cos(angleRadians));
    sinAngle = DimensionlessUnit.construct(NumericMath.sin(angleRadians));

    // With b = sin and c = -sin, the point (1, 0) maps to (cos, sin), so a positive angle turns
    // the x axis toward the y axis.
    return new CoordinateTransformer(
      TYPE_ROTATE_OR_SKEW,
      cosAngle,               // scaleX
      sinAngle,               // skewY
      UnitMath.negate(sinAngle),  // skewX
      cosAngle,               // scaleY
      null,                   // translateX
      null);                  // translateY
  }


  /** This creates a rotation around a center point. */
  public static CoordinateTransformer makeRotateAround(Unit angle, 
                                                       Unit aboutX, 
                                                       Unit aboutY, 
                                                       Environment env) throws NumericException, ConformanceException {
    Numeric angleRadians;
    DimensionlessUnit cosAngle;
    DimensionlessUnit sinAngle;
    Unit translateX;
    Unit translateY;

    // This is basically how it goes, according to the formal spec:
    //   SP(x,y) = | a c e | * |x| = |ax+cy+e| = |x1|
    //             | b d f |   |y|   |bx+dy+f|   |y1|
    //             | 0 0 1 |   |1|   |    1  |   |1|
    //
    // We'll say:
    //                            |cos(a)  sin(a)           0 |
    //   | original_a   original_c   original_e | * |-sin(a) cos(a)           0 |
    //   | original_b   original_d   original_f |   |      0      0           1 |
    //

    angleRadians = GraphicsUtils.getValueInRadians(angle, env);

    cosAngle = DimensionlessUnit.construct(NumericMath.cos(angleRadians));
    sinAngle = DimensionlessUnit.construct(NumericMath.sin(angleRadians));

    // The translation is chosen so that the point (aboutX, aboutY) maps
    // onto itself.
    Unit oneMinusCosAngle = UnitMath.subtract(DimensionlessUnit.ONE, cosAngle);
    // e = aboutX*(1-cos) + aboutY*sin and f = aboutY*(1-cos) - aboutX*sin. Example: 90 degrees
    // about (1, 0) gives cos 0 and sin 1, so e = 1 and f = -1. Then (1, 0) maps to (0 - 0 + 1, 1 +
    // 0 - 1) = (1, 0).
    translateX =
      UnitMath.add(
          UnitMath.multiply(aboutX, oneMinusCosAngle),
          UnitMath.multiply(aboutY, sinAngle));
    translateY =
      UnitMath.subtract(
          UnitMath.multiply(aboutY, oneMinusCosAngle),
          UnitMath.multiply(aboutX, sinAngle));

    return new CoordinateTransformer(
      TYPE_ROTATE_OR_SKEW,
      cosAngle,               // scaleX
      sinAngle,               // skewY
      UnitMath.negate(sinAngle),  // skewX
      cosAngle,               // scaleY
      translateX,             // translateX
      translateY);            // translateY
  }


  // The fully-arbitrary transformation
  public static CoordinateTransformer makeArbitrary(Unit scaleX,
                                                    Unit skewY,
                                                    Unit skewX,
                                                    Unit scaleY,
                                                    Unit translateX,
                                                    Unit translateY,
                                                    Environment env) throws NumericException, ConformanceException {
    return new CoordinateTransformer(
      TYPE_UNKNOWN,
      scaleX,
      skewY,
      skewX,
      scaleY,
      translateX,
      translateY);
  }




  /** Returns the inverse of the given transform.  If that transform were
  considered to be point = A * curpoint, then the inverse is
  curpoint = A^-1 * point or:

  | a  b  c  d  e  f | becomes

  | d  -b  -c  a  (c f - d e)  (b e - a f) | / (a d - b c)
  */
  public static CoordinateTransformer makeInverse(CoordinateTransformer orig) throws NumericException, ConformanceException {
    Unit scaleY;
    Unit skewY;
    Unit skewX;
    Unit scaleX;
    Unit translateX;
    Unit translateY;

    Unit div;   // reciprocal of the determinant

    // This computes 1 / (a*d - b*c). If both products are null (for example a and b both zero),
    // the determinant is null and divide throws InvalidDenominatorException.
    div = divide(
                DimensionlessUnit.ONE, 
                subtract(
                  multiply(orig.scaleX,orig.scaleY),
                  multiply(orig.skewY,orig.skewX)
                  ));

    // Example: a scale of 2 plus an x translate of 3 (a=d=2, e=3, b=c=f=0) gives det 4. Then a
    // becomes 2/4 = 0.5 and e becomes (0*0 - 2*3)/4 = -1.5, so x = 0.5*x1 - 1.5 undoes x1 = 2x +
    // 3.
    scaleY = orig.scaleX;
    skewY = negate(orig.skewY);
    skewX = negate(orig.skewX);
    scaleX = orig.scaleY;
    translateX = subtract(multiply(orig.skewX,orig.translateY),
                          multiply(orig.scaleY,orig.translateX));
    translateY = subtract(multiply(orig.skewY,orig.translateX),
                          multiply(orig.scaleX,orig.translateY));
                          
    // Finally, multiply out the determinant
    scaleY = multiply(scaleY, div);
    skewY = multiply(skewY, div);
    skewX = multiply(skewX, div);
    scaleX = multiply(scaleX, div);
    translateX = multiply(translateX, div);
    translateY = multiply(translateY, div);

    return new CoordinateTransformer(TYPE_UNKNOWN,
                                     scaleX,
                                     skewY,
                                     skewX,
                                     scaleY,
                                     translateX,
                                     translateY);
  }



  /** Transforms a point from the output variables to the input variables.
   */
  public CalriraPoint transform(Unit x, Unit y) throws NumericException, ConformanceException {
    // Null fields give null terms, which add treats as zero. nullToZero at the end keeps both
    // coordinates non-null even when every term is zero. Example: a translate of (3, 4) maps (1,
    // 2) to (4, 6).
    Unit newX = add(add(multiply(scaleX, x), multiply(skewX, y)), translateX);
    Unit newY = add(add(multiply(skewY, x), multiply(scaleY, y)), translateY);

    return new CalriraPoint(nullToZero(newX), nullToZero(newY));
  }
  

  /** Transforms a  CalriraPoint from the output variables to the input variables.
   * If this is the identity transformation, then it may be possible to avoid
   * the transformation.
   */
  public CalriraPoint transform(CalriraPoint orig) throws NumericException, ConformanceException {
    // isIdentity checks only the type flag, so a transform with identity values built by
    // makeArbitrary or multiply still goes through the full arithmetic. For a TYPE_IDENTITY
    // transform the same orig object is returned.
    if (isIdentity()) 
      return orig;
    else
      return transform(orig.getX(), orig.getY());
  }
  

  /** Returns whether this is the identity transformation. */
  public boolean isIdentity() {
    return transformType == TYPE_IDENTITY;
  }

  /**
   * This is also true for TYPE_UNKNOWN, which includes the rotate/skew bit.
   */
  public boolean containsRotateOrSkew() {
    return ((transformType & TYPE_ROTATE_OR_SKEW) != 0);
  }


  /** Returns the product of this and another transformation.  Matrix 
   * multiplication is associative, but not commutative, so the order
   * matters.  Multiplication by the identity transform is commutative.
   */
  public CoordinateTransformer multiply(CoordinateTransformer other) throws ConformanceException, NumericException {
    return multiply(this, other);
  }


  /** Returns the product of two transforms.  Matrix multiplication is
   * associative, but not commutative, so the order matters.
   * Multiplication by the identity transform is commutative.
   */
  public static CoordinateTransformer multiply(CoordinateTransformer multiplier,
                                               CoordinateTransformer multiplicand) throws ConformanceException, NumericException {
    Unit newScaleX;
    Unit newSkewY;
    Unit newSkewX;
    Unit newScaleY;
    Unit newTranslateX;
    Unit newTranslateY;


    // The result is multiplier * multiplicand as 3x3 matrices, so transform() on the product
    // applies multiplicand first and multiplier second. Each entry is a row of multiplier times a
    // column of multiplicand, e.g. a = a1*a2 + c1*b2.
    newScaleX =
      add(multiply(multiplier.scaleX,multiplicand.scaleX),
          multiply(multiplicand.skewY,multiplier.skewX));

    newSkewY =
      add(multiply(multiplicand.scaleX,multiplier.skewY),
          multiply(multiplicand.skewY,multiplier.scaleY));

    newSkewX =
      add(multiply(multiplier.scaleX,multiplicand.skewX),
          multiply(multiplier.skewX,multiplicand.scaleY));

    newScaleY =
      add(multiply(multiplier.skewY,multiplicand.skewX),
          multiply(multiplier.scaleY,multiplicand.scaleY));

    newTranslateX =
      add(add(multiply(multiplier.scaleX,multiplicand.translateX),
              multiply(multiplier.skewX,multiplicand.translateY)),
          multiplier.translateX);


    newTranslateY =
      add(add(multiply(multiplier.skewY,multiplicand.translateX),
              multiply(multiplier.scaleY,multiplicand.translateY)),
          multiplier.translateY);




    // The types are ORed, so the result is flagged with everything either factor contained, even
    // if the numeric values cancel out.
    int transformType = multiplier.transformType | multiplicand.transformType;

    return new CoordinateTransformer(transformType,
                                     newScaleX,
                                     newSkewY,
                                     newSkewX,
                                     newScaleY,
                                     newTranslateX,
                                     newTranslateY);
  }


  /**
   * Null stays null, and a value that quickAndDirtyEquals reports equal to DimensionlessUnit.ZERO
   * also becomes null, so zero is stored only one way.
   */
  private Unit zeroToNull(Unit zeroOrNull) {
    if (zeroOrNull == null)
      zeroOrNull = null;
    else {
      if (UnitMath.quickAndDirtyEquals(zeroOrNull, DimensionlessUnit.ZERO))
        zeroOrNull = null;
    }
                         
    return zeroOrNull;
  }

  /**
   * This is applied when values are handed out, so callers never see the internal null-for-zero
   * form.
   */
  private Unit nullToZero(Unit zeroOrNull) {
    if (zeroOrNull == null)
      zeroOrNull = DimensionlessUnit.ZERO;

    return zeroOrNull;
  }



  /** Returns "a + b" or null depending on whether a and b are null. */
  private static Unit add(Unit a, Unit b) throws NumericException, ConformanceException {
    Unit ret;

    if (a == null)
      if (b == null)
        ret = null;
      else
        ret = b;
    else if (b == null)
        ret = a;
    else 
        ret = UnitMath.add(a,b);

    return ret;
  }


  /** Returns "a - b" or null depending on whether a and b are null. */
  private static Unit subtract(Unit a, Unit b) throws NumericException, ConformanceException {
    Unit ret;

    // A null a means zero, so the result is -b rather than b.
    if (a == null)
      if (b == null)
        ret = null;
      else
        ret = UnitMath.negate(b);
    else if (b == null)
        ret = a;
    else 
        ret = UnitMath.subtract(a,b);

    return ret;
  }



  private static Unit negate(Unit a) throws NumericException {
    Unit ret;

    if (a == null)
        ret = null;
    else 
        ret = UnitMath.negate(a);

    return ret;
  }


  private static Unit multiply(Unit a, Unit b) throws NumericException {
    Unit ret;

    // A null factor means zero, so the product is null (zero) without calling UnitMath.
    if (a == null || b == null)
      ret = null;
    else {
      ret = UnitMath.multiply(a,b);
    }

    return ret;
  }



  /** Returns "a / b" or null if a is null.  Note that if b is null,
  * it will throw an InvalidDenominatorException. */
  private static Unit divide(Unit a, Unit b) throws NumericException {
    Unit ret;

    // A null denominator means zero, so this throws before a is examined.
    if (b == null)
      throw InvalidDenominatorException.INSTANCE;

    if (a == null)
      ret = null;
    else 
        ret = UnitMath.divide(a,b);

    return ret;
  }



  public String toString(Environment env) {
    StringBuffer sb = new StringBuffer();
    DimensionManager dimMgr = env.getDimensionManager();

    // The values print as the top two rows of the matrix, a c e over b d f.
    sb.append(("  a: " + UnitMath.toString(getA(), dimMgr) + "\t"
                      + "  c: " + UnitMath.toString(getC(), dimMgr) + "\t"
                      + "  e: " + UnitMath.toString(getE(), dimMgr) + "\n"));

    sb.append(("  b: " + UnitMath.toString(getB(), dimMgr) + "\t"
                      + "  d: " + UnitMath.toString(getD(), dimMgr) + "\t"
                      + "  f: " + UnitMath.toString(getF(), dimMgr) + "\n"));

    return new String(sb);
  }
}
