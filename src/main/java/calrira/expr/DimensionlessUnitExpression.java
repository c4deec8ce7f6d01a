package calrira.expr;

import calrira.numeric.CalriraBigInteger;
import calrira.numeric.CalriraComplex;
import calrira.numeric.CalriraFloat;
import calrira.numeric.CalriraInt;
import calrira.numeric.CalriraInteger;
import calrira.numeric.CalriraRational;
import calrira.numeric.Numeric;
import calrira.symbolic.MatchingContext;
import calrira.units.DimensionList;
import calrira.units.DimensionlessList;
import calrira.units.Unit;
import calrira.units.UnitMath;

import java.math.BigInteger;

/**
 * This is a special UnitExpression for dimensionless numbers, where the
 * scale is constant and the dimension list is dimensionless.  Instances for
 * small integers are cached.
 */
public final class DimensionlessUnitExpression
      extends TerminalExpression
      implements UnitExpression, Unit
{
   // This is a special unit for unitless quantities.
   
   private static final DimensionlessUnitExpression[] intCache = new DimensionlessUnitExpression[128+256];
   
   static {
      // The cache covers -128 to 255 at index i+128. For example, -128 is at 0 and 255 is at 383,
      // which fills all 384 slots.
      for (int i=-128; i<=255; i++) {
         intCache[i+128] = new DimensionlessUnitExpression(i);
      }
   }
   
   /**
    * Each index is the value plus 128. For example, 3 is at 131 and -1 is at 127.
    */
   public static final DimensionlessUnitExpression THREE = intCache[131];
   public static final DimensionlessUnitExpression TWO = intCache[130];
   public static final DimensionlessUnitExpression ONE = intCache[129];
   public static final DimensionlessUnitExpression ZERO = intCache[128];
   public static final DimensionlessUnitExpression NEGATIVE_ONE = intCache[127];
   public static final DimensionlessUnitExpression ONE_HALF
      = new DimensionlessUnitExpression(CalriraRational.ONE_HALF);
   public static final DimensionlessUnitExpression I
      = new DimensionlessUnitExpression(CalriraComplex.I);
   
   // Use factory methods to obtain instances.
   // Checkstyle: stop javadoc variable check
   
   /** Gets an instance for int */
   public static DimensionlessUnitExpression construct(int i) {
      // Values outside the cached range get a new instance on each call, so instances must be
      // compared with equals, not ==.
      if (i<=255 && i>=-128) {
         return intCache[i+128];
      } else {
         return new DimensionlessUnitExpression(i);
      }
   }
   
   /** Gets an instance for Integer */
   public static DimensionlessUnitExpression construct(Integer i) {
      return construct(i.intValue());
   }
   
   /** Gets an instance for int */
   private DimensionlessUnitExpression(int i) {
      scale = CalriraInt.construct(i);
   }

   /** Gets an instance for Integer */
   private DimensionlessUnitExpression(Integer i) {
      scale = CalriraInt.construct(i.intValue());
   }
 
   /** Gets an instance for Long */
   public static DimensionlessUnitExpression construct(Long i) {
      long il = i.longValue();
      // The narrowing cast keeps the value only if the long fits in an int. For example,
      // 2147483648 casts to -2147483648, which differs, so it becomes a CalriraInteger.
      int ii = (int) il;
      if (ii==il) {
         return construct(ii);
      } else {
         return new DimensionlessUnitExpression(CalriraInteger.construct(il));
      }
   }
   
   /** Gets an instance for Long */
   private DimensionlessUnitExpression(Long i) {
      scale = CalriraInteger.construct(i.longValue());
   }
   
   /** Gets an instance for BigInteger */
   public static DimensionlessUnitExpression construct(BigInteger i) {
      // A BigInteger within int range goes through the int path, so small values still reuse
      // cached instances.
      if (i.compareTo(CalriraBigInteger.MAXINT)<=0 && i.compareTo(CalriraBigInteger.MININT)>=0) {
         return construct(i.intValue());
      } else {
         return new DimensionlessUnitExpression(i);
      }
   }
   
   /** Gets an instance for BigInteger */
   private DimensionlessUnitExpression(BigInteger i) {
      scale = CalriraInteger.construct(i);
   }
   
   /** Gets an instance for double */
   private DimensionlessUnitExpression(double d) {
      scale = new CalriraFloat(d);
   }

   /** Gets an instance for double */
   public static DimensionlessUnitExpression construct(double d) {
      // Floating-point values are never cached.
      return new DimensionlessUnitExpression(d);
   }

   /** Gets an instance for Double */
   public static DimensionlessUnitExpression construct(Double d) {
       return new DimensionlessUnitExpression(d);
    }

   /** Gets an instance for Double */
   private DimensionlessUnitExpression(Double d) {
      scale = new CalriraFloat(d.doubleValue());
   }
   
   /** Gets an instance for float */
   public static DimensionlessUnitExpression construct(float f) {
      // The float widens to the double constructor.
      return new DimensionlessUnitExpression(f);
   }
   
   /** Gets an instance for Float */
   public static DimensionlessUnitExpression construct(Float f) {
       return new DimensionlessUnitExpression(f);
   }
   
   /** Gets an instance for Float */
   private DimensionlessUnitExpression(Float f) {
      scale = new CalriraFloat(f.floatValue());
   }
   
   /** Gets an instance for CalriraFloat */
   private DimensionlessUnitExpression(CalriraFloat f) {
      scale = f;
   }
   
   /** Gets an instance for some Numeric type */
   public static DimensionlessUnitExpression construct(Numeric n) {
      if (n.isInt()) {
         // An int Numeric goes through construct(int), so small values give the shared cached
         // instance.
         return construct(((CalriraInt)n).getInt());
      } else {
         return new DimensionlessUnitExpression(n);
      }
   }
   /** Gets an instance for some Numeric type */
   private DimensionlessUnitExpression(Numeric n) {
      scale = n;
   }
   
   // Checkstyle: resume javadoc variable check
   
   private Numeric scale;

   /**
    * @see calrira.expr.Expression#isConstant
    */
   public final boolean isConstant() {
      return true;
   }

   /**
    * Evaluates this expression.  Evaluates to itself.
    *
    * @param env The Environment in which to evaluate this expression.
    * @return The evaluated expression
    */
   public final Expression evaluate(Environment env) {
      return this;
   }


   /**
    * Returns the scale
    */
   public final Numeric getScale() {
      return scale;
   }

   /**
    * Returns the dimension list
    */
   public final DimensionList getDimensionList() {
      // Always dimensionless, whatever the scale.
      return DimensionlessList.INSTANCE;
   }


   /**
    * Returns this as a Unit representation.
    * @return this
    */
   public final Unit getUnit() {
      // This object is both the expression and its unit.
      return this;
   }
   

   public int hashCode() {
      // equals requires equal scales, so hashing the scale alone gives equal objects the same
      // hash.
      return scale.hashCode();
   }
   
   /**
    * Checks to see if two units are equal: true if o is a UnitExpression
    * whose unit has an equal scale and is conformal to this one.
    * If o is not a UnitExpression, returns false.
    * @param o The other object to check.
    * @see calrira.expr.Expression#equals(Object)
    */
   public boolean equals(Object o) {
      if (o instanceof UnitExpression) {
         Unit u = ((UnitExpression)o).getUnit();
         // Matches any UnitExpression whose unit has an equal scale and is conformal, not only
         // instances of this class.
         return (u.getScale().equals(this.scale) && UnitMath.areConformal(this, u));
      } else {
         return false;
      }
   }

   /**
    * Checks to see if two units are equal (if equals returns true)
    */
      public boolean structureEquals(Expression e, MatchingContext context, Environment env,
                                     boolean freeCheck)
      {
         return equals(e);
      }


      public void iHaveOverriddenHashCodeAndEqualsDummyMethod() {}

      /**
       * Returns "Unit".
       */
      public String getExpressionType() {
         return "Unit";
      }
}
