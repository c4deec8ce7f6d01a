package calrira.units;

import calrira.errors.ConformanceException;
import calrira.errors.NotAnIntegerException;
import calrira.errors.NotRealException;
import calrira.format.FormatOptions;
import calrira.numeric.CalriraInt;
import calrira.numeric.CalriraInteger;
import calrira.numeric.CalriraRational;
import calrira.numeric.CalriraReal;
import calrira.numeric.InvalidDenominatorException;
import calrira.numeric.NotANumber;
import calrira.numeric.NotImplementedException;
import calrira.numeric.Numeric;
import calrira.numeric.NumericException;
import calrira.numeric.NumericFormatOptions;
import calrira.numeric.NumericMath;
import calrira.numeric.OverlapException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Enumeration;

/**
 * This class contains many utility methods for manipulating units.  These
 * methods perform operations on units, and, with certain exceptions,
 * most return Units.
 *
 */
public class UnitMath {
        
   public static Unit multiply(Numeric a, Unit b) throws NumericException {
      // This explicit check fails fast, before either argument is used.
      if (a == null || b == null)
         throw new NullPointerException();

      // A bare number only rescales the unit, and the dimensions of b are kept unchanged.
      return BasicUnit.construct(NumericMath.multiply(a,b.getScale()),
         b.getDimensionList());
   }
      
   public static Unit divide(Numeric a, Unit b) throws NumericException {
      if (a == null || b == null)
         throw new NullPointerException();

      // The scales divide and the dimensions are inverted. For example, 10 / (2 m) gives 5 m^-1.
      return BasicUnit.construct(NumericMath.divide(a,b.getScale()),
         DimensionListMath.power(b.getDimensionList(), -1));
   }

   /** Computes  1/b */
   public static Unit reciprocal(Unit b) throws NumericException {
      if (b == null)
         throw new NullPointerException();

      // Both the scale and the dimensions are inverted. For example, 1/(4 s) gives 0.25 s^-1.
      return BasicUnit.construct( NumericMath.reciprocal(b.getScale()),
         DimensionListMath.power(b.getDimensionList(), -1));
   }
   
  
   
   public static Unit multiply(Unit a, Unit b) throws NumericException {
      if (a == null || b == null)
         throw new NullPointerException();

      return BasicUnit.construct(NumericMath.multiply(a.getScale(), b.getScale()),
         DimensionListMath.multiply(a.getDimensionList(), b.getDimensionList()));
   }

   public static Unit divide(Unit a, Unit b) throws NumericException {
      if (a == null || b == null)
         throw new NullPointerException();

      return BasicUnit.construct(NumericMath.divide(a.getScale(), b.getScale()),
         DimensionListMath.divide(a.getDimensionList(), b.getDimensionList()));
   }
   
   
   /** Divides a by b, but only if a and b are conformal.  Throws a
       ConformanceException if not. */
   public static Numeric divideConformal(Unit a, Unit b)
      throws ConformanceException, NumericException {

      if (a == null || b == null)
         throw new NullPointerException();
         
      // The check makes the dimensions cancel, so only the ratio of scales is returned. For
      // example, scales 1000 and 1 give 1000.
      if (!areConformal(a, b))
         throw new ConformanceException("UnitMath: divideConformal:  Units are not conformal.", a.getDimensionList(), b.getDimensionList());

      return NumericMath.divide(a.getScale(), b.getScale());
   }


   public static Unit add(Unit a, Unit b) throws ConformanceException, NumericException {
      if (a == null || b == null)
         throw new NullPointerException();

      // The dimension lists must be exactly equal. The sum takes a's dimension list.
      if (!DimensionListMath.equals(a.getDimensionList(), b.getDimensionList()))
          throw new ConformanceException("Cannot add units with different dimensions.", a.getDimensionList(), b.getDimensionList());

      return BasicUnit.construct(NumericMath.add(a.getScale(), b.getScale()),
         a.getDimensionList());
   }

   public static Unit add(Unit a, Unit b, Unit c) throws ConformanceException, NumericException {
   
      // This is evaluated left to right, so c is checked for conformance against the sum a+b.
      return add(add(a,b),c);
   }

   public static Unit subtract(Unit a, Unit b) throws ConformanceException, NumericException {
      if (a == null || b == null)
         throw new NullPointerException();

      // The dimension lists must be exactly equal. The difference takes a's dimension list.
      if (!DimensionListMath.equals(a.getDimensionList(), b.getDimensionList()))
          throw new ConformanceException("Cannot subtract units with differing dimensions.", a.getDimensionList(), b.getDimensionList());

      return BasicUnit.construct(NumericMath.subtract(a.getScale(), b.getScale()),
         a.getDimensionList());
   }


   public static Unit power(Unit a, Unit b) throws ConformanceException, NumericException {
      // Only dimensionless exponents are accepted, and the exponent may be fractional. For
      // example, (4 m^2)^(1/2) gives 2 m.
      if (!isDimensionless(b))
         throw new ConformanceException("Exponent is not a dimensionless integer.", b.getDimensionList());

      return BasicUnit.construct(NumericMath.power(a.getScale(), b.getScale()),
         DimensionListMath.power(a.getDimensionList(), b.getScale()));
   }
   
   /** Computes the square of a unit */
   public static Unit square(Unit a) throws ConformanceException, NumericException {      
      // Going through power() reuses its dimension handling, so the exponents of a are doubled.
      return power(a, DimensionlessUnit.TWO);
   }
   
   /** Computes the square root of a unit */
   public static Unit sqrt(Unit a) throws ConformanceException, NumericException {
      // The exponents of a are halved, so they may become fractional.
      return power(a, DimensionlessUnit.ONE_HALF);
   }
      
   
   public static Unit negate(Unit a) throws NumericException {

      // Negating changes only the scale, and the dimensions are kept.
      return BasicUnit.construct(NumericMath.negate(a.getScale()),
         a.getDimensionList());
   }

   /** Returns the unit as a string, in the most simple possible form, for
       example, 2.34 m/s^2   */
   public static String toString(Unit a, DimensionManager d) {
       return toString(a, d, NumericFormatOptions.INSTANCE);
   }
   
   /** Returns the unit as a string, in the most simple possible form, for
       example, 2.34 m/s^2   */
   public static String toString(Unit a, DimensionManager d, FormatOptions fo) {
      Numeric scale = a.getScale();
      // A missing scale prints as NaN instead of throwing.
      Numeric scalePart = scale == null ? NotANumber.NaN : scale;
      StringBuffer result = new StringBuffer( scalePart.toString(fo) );
      
      String dimensions = DimensionListMath.toString(a.getDimensionList(), d);

      // Dimensionless units print as the bare number, with no trailing space.
      if (dimensions.length() > 0)
         result.append(" "+dimensions);
      
      return new String(result);
   }


   /** This dumps the dimension list of each unit, followed by a tab,
       then the name of the unit to standard output. */
   public static void dumpDimensionLists(UnitManager m, DimensionManager d) {
      Enumeration<String> en = m.getNames();
      while (en.hasMoreElements()) {
         String name = en.nextElement();
         Unit u = m.getUnit(name);
         System.out.println(DimensionListMath.toString(u.getDimensionList(), d)
            + "\t" + name);
      }

   }

   /** Function checks whether two units differ only in scale and can therefore be converted
       between each other. */
   public static boolean areConformal(Unit a, Unit b) {
      // Only the dimension lists are compared, so the scales do not matter. For example, a foot
      // and a meter are conformal.
      return DimensionListMath.equals(a.getDimensionList(), b.getDimensionList());
   }

   public static boolean areConformal(Unit a, Unit b, Unit c) {

      // b and c are each compared against a.
      DimensionList ad = a.getDimensionList();
      return DimensionListMath.equals(ad, b.getDimensionList()) &&
             DimensionListMath.equals(ad, c.getDimensionList());
   }


   /** Compares two units arithmetically.  Returns -1 if a &lt; b.
       Returns 0 if a = b.  Returns 1 if a &gt; b.  Throws a
       ConformanceException if the units are not conformal. (i.e.
       different dimensions) */
   public static int compare(Unit a, Unit b)
      throws ConformanceException, NumericException, OverlapException {

      // If dimensions are different, then the units are not conformal
      // and cannot be compared.

      if (!areConformal(a,b)) {
         // The dimension check comes before any scale comparison, so non-conformal units never
         // reach NumericMath.compare.
         throw new ConformanceException("Cannot compare units with different dimensions.", a.getDimensionList(), b.getDimensionList());
      }

      return NumericMath.compare(a.getScale(), b.getScale());
   }


   /** A brain-dead quicker equals method.  If both dimension lists are
       conformant, then this maps to compare(), which should be very quick.  If
       compare() throws any error, this returns false.  If the units are not
       conformant, this immediately returns false.  Because of the inability
       to compare all scales, this function can err on the side of returning
       "false" when it should return "true" for some values. */
   public static boolean quickAndDirtyEquals(Unit a, Unit b) {
      // If both point to the same units, say that they're equal
      if (a == b)
         return true;
      
      // If they're not conformal, no way they're equal
      if (!areConformal(a,b))
         return false;

      // Scales that cannot be compared, such as overlapping intervals or failing numeric
      // comparisons, are reported as unequal rather than thrown. So a false result does not prove
      // inequality.
      try {
         if ((NumericMath.compare(a.getScale(), b.getScale()) == 0))
            return true;
      } catch (NumericException e) {
         // ignore -- if they can't be compared, treat them as not equal
      } catch (OverlapException e) {
         // ignore -- if they can't be compared, treat them as not equal
      }
  
      return false;
   }
   

   public static Unit min(Unit a, Unit b) throws ConformanceException, NumericException {
      int compare;
      try {
         // compare() throws ConformanceException itself before touching scales. An
         // OverlapException means the dimensions matched, but the scales could not be ordered.
         compare = compare(a, b);

         if (compare > 0)
            return b;
      } catch (OverlapException e) {
         // Units are conformal but can't be immediately compared.  Try to
         // get back the min and return it as a unit.
         
         if (!areConformal(a,b))
            throw new ConformanceException("UnitMath.min: Units are not conformal.",
                                           a.getDimensionList(), b.getDimensionList());

         // With overlapping scales, neither argument is returned. A new unit is built from the
         // numeric minimum, using a's dimensions.
         return BasicUnit.construct(NumericMath.min(a.getScale(), b.getScale()),
                                    a.getDimensionList());
      }

      // This is reached when a <= b, so on a tie the first argument is returned.
      return a;
   }

   public static Unit max(Unit a, Unit b) throws ConformanceException, NumericException {
      int compare;

      try {
         compare = compare(a, b);
         
         if (compare < 0)
            return b;      
      } catch (OverlapException e) {
         // Units are conformal but can't be immediately compared.  Try to
         // get back the max and return it as a unit.
         
         if (!areConformal(a,b))
            throw new ConformanceException("UnitMath.max: Units are not conformal.",
                                           a.getDimensionList(), b.getDimensionList());

         // With overlapping scales, a new unit is built from the numeric maximum, using a's
         // dimensions.
         return BasicUnit.construct(NumericMath.max(a.getScale(), b.getScale()),
                                    a.getDimensionList());
      }

      // This is reached when a >= b, so on a tie the first argument is returned.
      return a;
   }

   /** Returns true if unit is strictly greater than zero, false otherwise. */
   public static boolean isPositive(Unit a) throws NumericException, OverlapException {
      try {
         // The dimensions are not checked, so 3 m counts as positive. Non-real scales give false,
         // but an OverlapException still propagates to the caller.
         if (NumericMath.compare(a.getScale(), CalriraInt.ZERO) > 0)
            return true;
      } catch (NotRealException nre) {
         // A non-real value can't be compared with zero; not positive.
      }

      // All other cases.
      return false;
   }

   /** Returns true if unit is strictly less than zero. */
   public static boolean isNegative(Unit a) throws NumericException, OverlapException {
      try {
         // The dimensions are not checked. Non-real scales give false, and an OverlapException
         // still propagates.
         if (NumericMath.compare(a.getScale(), CalriraInt.ZERO) < 0)
            return true;
      } catch (NotRealException nre) {
         // A non-real value can't be compared with zero; not negative.
      }

      // All other cases.
      return false;
   }

   /** Returns true if unit is rational and dimensionless. */
   public static boolean isRational(Unit a) {
      // The scale test runs first, and both tests must hold.
      return a.getScale().isRational() && isDimensionless(a);
   }

   /** Returns true if unit is dimensionless, false otherwise */
   public static boolean isDimensionless(Unit a) {
      return DimensionListMath.isDimensionless(a.getDimensionList());
   }

   /** Returns true if unit is real, false otherwise */
   public static boolean isReal(Unit a) {

      return a.getScale().isReal();
   }

   /** Returns true if unit is complex (possibly with 0 imaginary part) */
   public static boolean isComplex(Unit a) {

      return a.getScale().isComplex();
   }
   

   /**  If D(A) is Dimensionless, return floor(A) */
   public static Unit floor(Unit a) throws ConformanceException, NumericException {

      // This rejects anything with dimensions, even when its scale is an integer.
      if (!isDimensionless(a))
          throw new ConformanceException("Argument to floor must be dimensionless.", a.getDimensionList());

     return BasicUnit.construct (  NumericMath.floor(a.getScale()),
                                   a.getDimensionList());
   }

   /**  If D(A) and D(B) are conformal, return floor(A/B)*B */
   public static Unit floor(Unit a, Unit b) throws ConformanceException, NumericException {

      if (!areConformal(a, b))
          throw new ConformanceException("Arguments to floor must be conformal.", a.getDimensionList(), b.getDimensionList());

     // The conformance check makes a/b dimensionless, so the inner floor never rejects it. For
     // example, floor(7 m, 2 m) is floor(3.5) * 2 m = 6 m.
     return UnitMath.multiply(UnitMath.floor(UnitMath.divide(a,b)), b);
   }


   /** If D(A) is Dimensionless, return ceil(A) */
   public static Unit ceil(Unit a) throws ConformanceException, NumericException {

      if (!isDimensionless(a))
          throw new ConformanceException("Argument to ceil must be dimensionless.", a.getDimensionList());

     return BasicUnit.construct (  NumericMath.ceil(a.getScale()),
                                   a.getDimensionList());
   }

   /** If D(A) and D(B) are conformal, return ceil(A/B)*B */
   public static Unit ceil(Unit a, Unit b) throws ConformanceException, NumericException {

      if (!areConformal(a, b))
          throw new ConformanceException("Arguments to ceil must be conformal.", a.getDimensionList(), b.getDimensionList());

     // This has the same shape as the two-argument floor. For example, ceil(7 m, 2 m) is ceil(3.5)
     // * 2 m = 8 m.
     return UnitMath.multiply(UnitMath.ceil(UnitMath.divide(a,b)), b);
   }

   /** If D(A) is Dimensionless, return round(A), the nearest integer to A. */
   public static Unit round(Unit a) throws ConformanceException, NumericException {

      if (!isDimensionless(a))
          throw new ConformanceException("Argument to ceil must be dimensionless.", a.getDimensionList());

     return BasicUnit.construct(NumericMath.round(a.getScale()),
                                a.getDimensionList());
   }

   /** If D(A) and D(B) are conformal, return round(A/B)*B */
   public static Unit round(Unit a, Unit b) throws ConformanceException, NumericException {

     // There is no conformance check here. Non-conformal arguments leave a/b with dimensions, so
     // the one-argument round throws the ConformanceException instead.
     return UnitMath.multiply(UnitMath.round(UnitMath.divide(a,b)), b);
   }




    /** If D(A) is Dimensionless, return truncate(A).  That is, returns the integer
       part of the argument, discarding any fractional part.  That is, this
       returns the nearest integer to A that has the same sign as A. */
   public static Unit truncate(Unit a) throws ConformanceException, NumericException {

      if (!isDimensionless(a))
          throw new ConformanceException("Argument to ceil must be dimensionless.", a.getDimensionList());

     return BasicUnit.construct(NumericMath.truncate(a.getScale()),
                                a.getDimensionList());
   }
   
   
   
   public static long getLongValue(Unit a)
      throws NotAnIntegerException {
      
      // A unit with dimensions is rejected as not an integer, even when its scale is whole. For
      // example, 3 m throws.
      if (!isDimensionless(a))
         throw NotAnIntegerException.INSTANCE;

      return NumericMath.getLongValue(a.getScale());
   }
   
   
   public static CalriraInteger getCalriraIntegerValue(Unit a)
      throws NotAnIntegerException {

      if (!isDimensionless(a))
         throw NotAnIntegerException.INSTANCE;
         
      return NumericMath.getCalriraIntegerValue(a.getScale());
   }
   
   public static int getIntegerValue(Unit a)
      throws NotAnIntegerException {
      
      if (!isDimensionless(a))
         throw NotAnIntegerException.INSTANCE;

      return NumericMath.getIntegerValue(a.getScale());
   }


   public static CalriraRational getRationalValue(Unit a)
         throws NotAnIntegerException {

     if (!isRational(a))
        throw NotAnIntegerException.INSTANCE;

     // The cast relies on isRational() having confirmed that the scale is a CalriraRational.
     return (CalriraRational) a.getScale();
  }
   

   /** This returns the nearest integer value to A for dimensionless units.  It
       will throw a NumericException if we cannot determine the nearest
       integer value to A. */
   public static int getNearestIntValue(Unit a)
      throws NotAnIntegerException, NumericException {

      
      if (!isDimensionless(a))
         throw NotAnIntegerException.INSTANCE;

      // Rounding happens before conversion, so 2.6 gives 3.
      return NumericMath.getIntegerValue(NumericMath.round(a.getScale()));
   }
   
   /** This returns the nearest long value to A for dimensionless units.  It
       will throw a NumericException if we cannot determine the nearest
       integer value to A. */
   public static long getNearestLongValue(Unit a)
      throws NotAnIntegerException, NumericException {

      
      if (!isDimensionless(a))
         throw NotAnIntegerException.INSTANCE;

      // Rounding happens before conversion, so 2.6 gives 3.
      return NumericMath.getLongValue(NumericMath.round(a.getScale()));
   }
   
   
   public static short getShortValue(Unit a)
      throws NotAnIntegerException {
      
      if (!isDimensionless(a))
         throw NotAnIntegerException.INSTANCE;
         
      return NumericMath.getShortValue(a.getScale());
   }
   
   public static byte getByteValue(Unit a)
      throws NotAnIntegerException {
   
      if (!isDimensionless(a))
         throw NotAnIntegerException.INSTANCE;
   
      return NumericMath.getByteValue(a.getScale());
   }
   
   public static BigInteger getBigIntegerValue(Unit a)
         throws NotAnIntegerException {

      if (!isDimensionless(a))
         throw NotAnIntegerException.INSTANCE;

      return NumericMath.getBigIntegerValue(a.getScale());
   }

   public static BigDecimal getBigDecimalValue(Unit a)
         throws NotRealException {

      // Units with dimensions are reported as not real.
      if (!isDimensionless(a))
         throw NotRealException.INSTANCE;

      return NumericMath.getBigDecimalValue(a.getScale());
   }
   
   
   public static CalriraReal getCalriraRealValue(Unit a)
      throws NotRealException {

      if (!isDimensionless(a))
         throw NotRealException.INSTANCE;
         
      return NumericMath.getCalriraRealValue(a.getScale());
   }
   
   
   public static double getDoubleValue(Unit a)
      throws NotRealException {
      
      if (!isDimensionless(a))
         throw NotRealException.INSTANCE;

      return NumericMath.getCalriraRealValue(a.getScale()).doubleValue();
   
   }

   public static float getFloatValue(Unit a)
      throws NotRealException {
      
      if (!isDimensionless(a))
         throw NotRealException.INSTANCE;

      // This narrows from double, so precision and range can be lost.
      return (float) NumericMath.getCalriraRealValue(a.getScale()).doubleValue();
   
   }

   public static Numeric getNumericValue(Unit a)
      throws NotRealException {

      if ( ! isDimensionless(a))
         throw NotRealException.INSTANCE;

      return a.getScale();
   }

   /**
    * There is no dimension check here, and the dimensions of a are kept.
    */
   public static Unit getCalriraRationalValue(Unit a)
        throws InvalidDenominatorException, NotRealException {


      return BasicUnit.construct(
         NumericMath.getCalriraRationalValue(a.getScale()),
         a.getDimensionList());
   }


   /** Returns the absolute value of the argument.  Returns the argument
       itself if its scale is unchanged. */
   public static Unit abs(Unit a) throws NumericException {
      Numeric scale = a.getScale();

      Numeric newScale = NumericMath.abs(a.getScale());

      // This is an identity comparison. When NumericMath.abs hands back the same object, the
      // original unit is returned and no new unit is built.
      if (newScale != scale)
         return BasicUnit.construct(newScale, a.getDimensionList());
      else
         return a;
   }

   /** This is similar to the abs() function:  This returns the
       magnitude of Unit a, with correct handling for complex units. */
   public static Unit magnitude(Unit a) throws NumericException {
      Numeric scale = a.getScale();

      Numeric newScale = NumericMath.magnitude(a.getScale());

      // This is an identity comparison. The original unit is returned when the magnitude is the
      // same object as the scale.
      if (newScale != scale)
         return BasicUnit.construct(newScale, a.getDimensionList());
      else
         return a;
   }
   
   public static Unit arg(Unit a) throws NumericException {

      Numeric scale = a.getScale();

      // Determine an angle from the scale's imaginaryPart()
      // and realPart();
      Numeric imag = NumericMath.imaginaryPart(scale);
      Numeric real = NumericMath.realPart(scale);

      // The result is always dimensionless, whatever the dimensions of a. The imaginary part is
      // passed first, so the angle follows the arctan(y, x) argument order.
      return DimensionlessUnit.construct(NumericMath.arctan(imag, real));
   }
   
   
   public static Unit mignitude(Unit a) throws NumericException {
      Numeric scale = a.getScale();

      Numeric newScale = NumericMath.mignitude(a.getScale());

      // This is an identity comparison. The original unit is returned when the scale object is
      // unchanged.
      if (newScale != scale)
         return BasicUnit.construct(newScale, a.getDimensionList());
      else
         return a;
   }
   
   /** Divide the unit by two. 
       @return null if there's an error.*/
   public static Unit halve(Unit a) {
      try {
         // TWO is dimensionless, so the dimensions of a are kept. On failure this prints to
         // standard error and returns null instead of throwing.
         return divide(a, DimensionlessUnit.TWO);
      } catch (NumericException e) {
         System.err.println("Unexpected error in UnitMath.halve:\n  " + e);
         return null;
      }
   }
   
   /** Returns mean of two units */
   public static Unit mean(Unit a, Unit b) throws ConformanceException, NumericException {
      // add() enforces conformance first. The result can be null if halve() fails, so callers must
      // check it.
      return halve(add(a,b));
   }
   
   /** Returns the infimum of the specified unit.  That is, the "round down" value.
       This is useful for interval arithmetic. */
   public static Unit infimum(Unit a) {
      Numeric scale = a.getScale();

      Numeric newScale = NumericMath.infimum(scale);

      // This is an identity comparison. The original unit is returned when the scale object is
      // unchanged.
      if (newScale != scale)
         return BasicUnit.construct(newScale, a.getDimensionList());
      else
         return a;
   }

   /** Returns the supremum of the specified unit.  That is, the "round up" value.
       This is useful for interval arithmetic. */
   public static Unit supremum(Unit a) {
      Numeric scale = a.getScale();

      Numeric newScale = NumericMath.supremum(scale);

      // This is an identity comparison. The original unit is returned when the scale object is
      // unchanged.
      if (newScale != scale)
         return BasicUnit.construct(newScale, a.getDimensionList());
      else
         return a;
   }
   
   
   /** Returns the "main" value of the specified unit, or null if it has
       none.  Returns the unit itself if its scale is unchanged. */
   public static Unit main(Unit a) {
      Numeric scale = a.getScale();

      Numeric newScale = NumericMath.main(scale);
      
      // A scale with no main value yields null rather than an exception.
      if (newScale == null)
      return null;

      if (newScale != scale)
         return BasicUnit.construct(newScale, a.getDimensionList());
      else
         return a;
   }

   /** Returns the real part of the specified argument. */
   public static Unit realPart(Unit a) throws NumericException {
      return BasicUnit.construct(
                 NumericMath.realPart(a.getScale()),
                 a.getDimensionList());
   }

   /** Returns the imaginary part of the specified argument. */
   public static Unit imaginaryPart(Unit a) throws NumericException {
      return BasicUnit.construct(
                 NumericMath.imaginaryPart(a.getScale()),
                 a.getDimensionList());
   }

   /** Returns the complex conjugate of the specified object. */
   public static Unit conjugate(Unit a) throws NumericException {
      return BasicUnit.construct(
                 NumericMath.conjugate(a.getScale()),
                 a.getDimensionList());
   }

   /** Function to return sign of argument, keeping its dimensions. */
   public static Unit signum(Unit a) throws NumericException {
      return BasicUnit.construct(
          NumericMath.signum(a.getScale()), a.getDimensionList());
   }

   /** Returns the intersection of the two units, if they're conformal.
       This will always throw an exception if the units are not
       conformal or intersection is not implemented for the types required. */
   public static Unit intersection(Unit a, Unit b)
              throws NotImplementedException, NumericException, ConformanceException {
              
      // Check if units are conformal:
      if (!areConformal(a,b))
         throw new ConformanceException("UnitMath.intersection: Units are not conformal.",
                                        a.getDimensionList(), b.getDimensionList());
              
      return BasicUnit.construct(
                NumericMath.intersection(a.getScale(), b.getScale()),
                a.getDimensionList());

   }


   /** Returns the union of the two units, if they're conformal.
       This will always throw an exception if the units are not
       conformal or union is not implemented for the types required. */
   public static Unit union(Unit a, Unit b)
              throws NotImplementedException, NumericException, ConformanceException {
              
      // Check if units are conformal:
      if (!areConformal(a,b))
         throw new ConformanceException("UnitMath.union: Units are not conformal.",
                                        a.getDimensionList(), b.getDimensionList());
              
      return BasicUnit.construct(
                NumericMath.union(a.getScale(), b.getScale()),
                a.getDimensionList());

   }
   
   /** Returns a calrira real that contains the (possibly fractional)
    * exponent of the dimension specified by index in the unit u */
   public static CalriraReal getExponent(Unit u, int index) {
      CalriraReal result;
      try {
         DimensionList d = u.getDimensionList();
         // Without fractional exponents, the exponent is an integer. Otherwise it is the rational
         // numerator/denominator for that index, for example m^(3/2) gives 3/2.
         if (!d.hasFractionalExponents())
            result =  CalriraInteger.construct(
                d.getExponentNumeratorByIndex(index));
         else
            result =  CalriraRational.construct(
                d.getExponentNumeratorByIndex(index),
                d.getExponentDenominatorByIndex(index));
      } catch (InvalidDenominatorException e) {
        // This should never happen.
        System.err.println("UnitMath.getExponent:  Unexpected InvalidDenominatorException:\n  " + e);
        // The fallback reports the dimension as absent (exponent zero) instead of failing.
        result = CalriraInt.ZERO;
      }
      
      return result;
   }

   /** Clamps unit a between unit l and unit h.
    *   This throws a ConformanceException if arguments are not conformal. */
   public static Unit clamp(Unit a, Unit l, Unit h) throws ConformanceException, NumericException {
      // l and h are each compared against a, and the result keeps a's dimensions.
      if (!areConformal(a,l,h))
         throw new ConformanceException("UnitMath.clamp:  units are not conformal: " + a.getDimensionList(),
                                        l.getDimensionList(), h.getDimensionList());

      return BasicUnit.construct(
                NumericMath.clamp(a.getScale(), l.getScale(), h.getScale()),
                a.getDimensionList()
      );
   }
   
   public static Unit numerator(Unit a, boolean scale, boolean dimension) {
      Numeric n = a.getScale();

      // Only rational scales are split. Any other scale, and any call with scale == false, keeps
      // the whole scale.
      if (scale && n.isRational())
         n = ((CalriraRational) n).getNumerator();
      
      DimensionList d = a.getDimensionList();
      if (dimension)
         d = DimensionListMath.numerator(d);

      return BasicUnit.construct(n, d);
   }
   
   public static Unit denominator(Unit a, boolean scale, boolean dimension) {
      Numeric n;
      
      // A non-rational scale, or scale == false, gives a scale of 1. A rational 3/4 gives 4.
      if (scale && a.getScale().isRational())
         n = ((CalriraRational) a.getScale()).getDenominator();
      else
         n = CalriraInt.ONE;
      
      // This is unlike numerator(): when dimension is false, the result is dimensionless rather
      // than keeping the full dimension list.
      DimensionList d = a.getDimensionList();
      if (dimension)
         d = DimensionListMath.denominator(d);
      else
         d = DimensionlessList.INSTANCE;

      return BasicUnit.construct(n,d);
   }
}
