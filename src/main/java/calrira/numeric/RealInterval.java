package calrira.numeric;

import calrira.errors.NotRealException;
import calrira.format.FormatOptions;

import java.math.BigDecimal;

/**
 * This is a real numeric interval.  It can contain an optional
 * third component, the main value, which lies between the upper
 * and lower values.
 */
public class RealInterval implements Interval<CalriraReal>, Numeric
{
   // If both endpoints of the interval are equal, return only the
   // scalar.
   private static boolean collapseIntervals = true;


   /**
    * The lower endpoint of the interval.
    */
   private CalriraReal lower;

   /**
    * The upper endpoint of the interval.
    */
   private CalriraReal  upper;

   /**
    * The "main" value of the interval.  This is an optional 3rd
    * value, which lies within the endpoints.  Can be null.
    */
   private CalriraReal  main;

   /**
    * No ordering check is made here. Every factory method puts the smaller endpoint first before
    * calling this, and main starts out absent.
    */
   private RealInterval(CalriraReal lower, CalriraReal upper)
   {
      this.lower = lower;
      this.upper = upper;
      main = null;
   }

   /**
    * Stores main as given. Callers check that it lies within [lower, upper] before the interval is
    * returned.
    */
   private RealInterval(CalriraReal lower, CalriraReal main, CalriraReal upper)
   {
      this.lower = lower;
      this.upper = upper;
      this.main = main;
   }

   /**
    * Uses the default NumericMath.mc as the comparison context.
    */
   public static Numeric construct(Numeric lower, Numeric upper)
      throws NumericException
   {
      return construct(lower, upper, NumericMath.mc);
   }

   public static Numeric construct(Numeric lower, Numeric upper,
                  MathContext machineContext) throws NumericException
   {
      // RealInterval.isReal() returns false, so passing an interval as an endpoint is rejected
      // here rather than nested.
      if (!lower.isReal() || !upper.isReal())
         throw new NotRealException("RealInterval.construct:  Arguments were not real.");


      return construct((CalriraReal)lower, (CalriraReal)upper, machineContext);
   }

   public static Numeric constructMachine(Numeric lower, Numeric upper,
                                      MathContext machineContext)
      throws NumericException
   {
      return constructMachine(lower, null, upper, machineContext);
   }

   public static Numeric constructMachine(Numeric lower, Numeric main,
                  Numeric upper, MathContext machineContext) throws NumericException
   {
      if (!lower.isReal() || !upper.isReal() || (main!=null && !main.isReal()))
         throw new NotRealException("RealInterval.constructMachine:  Arguments were not real.");


      return constructMachine((CalriraReal)lower, (CalriraReal)main, (CalriraReal)upper, machineContext);
   }

   public static Numeric constructMachine(CalriraReal lower, CalriraReal main,
                     CalriraReal upper, MathContext machineContext) throws NumericException
   {
      Numeric result;

      // With no main value, the two-argument form applies the same collapsing, swapping and
      // outward rounding.
      if (main == null)
         result = constructMachine(lower, upper, machineContext);
      else
      {
         // If we were passed lower and upper values in decreasing
         // order, swap them so the interval is increasing.
         int comparison = RealMath.compare(lower, upper, machineContext);
         switch (comparison)
         {
         case -1:
            result = constructMachineOrdered(lower, main, upper);
            break;
         case 0:
            // Equal endpoints are accepted only when main equals them too. A collapsed result is
            // the bare lower value, unrounded.
            if (RealMath.compare(lower, main, machineContext) == 0)
            {
               if (collapseIntervals)
                  return lower;
               else
                  result = constructMachineOrdered(lower, main, upper);
            }
            else
            {
               throw new NotImplementedException("RealInterval::construct: (1) main value does not lie between bounds.  Values are [" + lower + ", " + main + ", " + upper + "].", true);
            }
            break;
         case 1:
            // Reversed endpoints are swapped, so (5, 4, 3) becomes [3, 4, 5] with main 4.
            result = constructMachineOrdered(upper, main, lower);
            break;
         default:
            throw new NotImplementedException("RealInterval::construct: compare returned invalid value " + comparison, true);
         }

         // Extra sanity check to ensure that the main value lies
         // between the upper and lower endpoints.  Throw a
         // NotImplementedException if main lies outside the bounds.
         if (result instanceof RealInterval)
         {
            RealInterval intervalResult = (RealInterval)result;
            // This compares against the rounded endpoints. Outward rounding only widens the
            // interval, so a main value inside the original bounds is still inside.
            if (RealMath.compare(intervalResult.getLower(), main, machineContext) > 0 ||
                RealMath.compare(main, intervalResult.getUpper(), machineContext) > 0)
            {
               throw new NotImplementedException("RealInterval::construct: (2) main value does not lie between bounds.  Values are [" + lower + ", " + main + ", " + upper + "].", true);
            }

            // Main is set again only after it has passed the bounds check.
            intervalResult.main = main;
         }
      }

      return result;
   }

   public static Numeric construct(CalriraReal lower, CalriraReal upper,
                               MathContext machineContext) throws NumericException
   {
      // Result starts as lower, so when the endpoints are equal and collapsing is on, lower itself
      // is returned.
      Numeric result = lower;

      int comparison = RealMath.compare(lower, upper, machineContext);

      switch (comparison)
      {
      case -1:
         result = new RealInterval(lower, upper);
         break;
      case 0: // upper and lower are equal
         if (!collapseIntervals)
            result = new RealInterval(lower, upper);
         break;
      case 1:
         // Arguments given high-then-low, such as (3, 1), yield [1, 3].
         result = new RealInterval(upper, lower);
         break;
      default:
         throw new NotImplementedException("RealInterval::construct: compare returned invalid value " + comparison, true);
      }

      return result;
   }

   public static Numeric constructMachine(CalriraReal lower,
                                      CalriraReal upper,
                                      MathContext machineContext) throws NumericException
   {
      // As in construct, equal endpoints with collapsing on return lower, here without rounding.
      Numeric result = lower;

      int comparison = RealMath.compare(lower, upper, machineContext);

      switch (comparison)
      {
      case -1:
         result = constructMachineOrdered(lower, null, upper);
         break;
      case 0: // upper and lower are equal
         if (!collapseIntervals)
            result = constructMachineOrdered(lower, null, upper);
         break;
      case 1:
         result = constructMachineOrdered(upper, null, lower);
         break;
      default:
         throw new NotImplementedException("RealInterval::construct: compare returned invalid value " + comparison, true);
      }

      return result;
   }

   /**
    * Precondition: lower is no greater than upper. Only float endpoints are rounded, and main is
    * stored unrounded.
    */
   private static Numeric constructMachineOrdered(CalriraReal lower, CalriraReal main, CalriraReal upper)
      throws NumericException
   {
      // Round floating-point endpoints outward to machine precision
      // (lower rounded down, upper rounded up).

      if (lower.isFloat())
         lower = ((CalriraFloat)lower).round(NumericMath.MACHINE_ROUND_FLOOR);

      if (upper.isFloat())
         upper = ((CalriraFloat)upper).round(NumericMath.MACHINE_ROUND_CEILING);


      return (main == null ? new RealInterval(lower, upper) : new RealInterval(lower, main, upper));
   }


   public static Numeric construct(Numeric lower, Numeric main, Numeric upper)
      throws NumericException
   {
      return construct(lower, main, upper, NumericMath.mc);
   }

   public static Numeric construct(Numeric lower, Numeric main, Numeric upper,
                                    MathContext machineContext) throws NumericException
   {
      if (!lower.isReal() || !upper.isReal() || (main!=null && !main.isReal()))
         throw new NotRealException("RealInterval.construct:  Arguments were not real.");


      return construct((CalriraReal)lower, (CalriraReal)main, (CalriraReal)upper, machineContext);
   }

   /**
    * Construct a new interval with three arguments:  the lower end,
    * main value, and upper value.  If lower is greater than upper, the
    * endpoints are swapped.  If the main argument is not between the
    * endpoints, it throws a NotImplementedException.
    *
    * @param lower One endpoint of the interval.
    * @param main The central value of the interval.  This can be null.
    * If it is not, it <b>must</b> be between lower and upper, or this
    * will throw NotImplementedException.
    * @param upper The other endpoint of the interval.
    * @param machineContext The precision with which RealMath functions
    * will be evaluated.
    * @return Either a RealInterval value if lower and upper are not
    * equal, or a number if lower and upper are equal (and collapseIntervals
    * is enabled).  If the main argument is non-null, it will be stored
    * in the main slot of the resulting interval.
    */
   public static Numeric construct(CalriraReal lower, CalriraReal main, CalriraReal upper,
                               MathContext machineContext) throws NumericException
   {
      // The collapsed case returns this initial value, the unmodified lower endpoint.
      Numeric result = lower;

      if (main == null)
      {
         result = construct(lower, upper, machineContext);
      }
      else
      {
         // This is an interval with three values.  We'll check it and
         // insert the main value IF AND ONLY IF it lies within the
         // upper and lower bounds.

         int comparison = RealMath.compare(lower, upper, machineContext);

         RealInterval intervalResult;

         switch (comparison)
         {
         case -1:
            intervalResult = new RealInterval(lower, upper);
            break;
         case 0: // upper and lower are equal
            // A three-valued interval with equal endpoints is valid only if main equals them.
            if (RealMath.compare(lower, main, machineContext) == 0)
            {
               if (!collapseIntervals)
                  intervalResult = new RealInterval(lower, upper);
               else
                  return result;
            }
            else
            {
               throw new NotImplementedException("RealInterval::construct: (3) main value does not lie between bounds.  Values are [" + lower + ", " + main + ", " + upper + "].", true);
            }
            break;
         case 1:
            intervalResult = new RealInterval(upper, lower);
            break;
         default:
            throw new NotImplementedException("RealInterval::construct: compare returned invalid value " + comparison, true);
         }

         // Sanity check main value to ensure that it lies between the
         // upper and lower interval bounds.
         if (RealMath.compare(intervalResult.getLower(), main, machineContext) > 0 ||
             RealMath.compare(main, intervalResult.getUpper(), machineContext) > 0)
         {
            // The message reports the endpoints after any swap, not the arguments as passed.
            throw new NotImplementedException("RealInterval::construct: (4) main value does not lie between bounds.\nValues are [" + intervalResult.getLower() + ", " + main + ", " + intervalResult.getUpper() + "].", true);
         }


         intervalResult.main = main;
         result = intervalResult;
      }

      return result;
   }

   /**
    * Get the lower endpoint of the interval.
    *
    * @return The lower endpoint of the interval.
    */
   public CalriraReal getLower()
   {
      return lower;
   }

   /**
    * Get the upper endpoint of the interval.
    *
    * @return The upper endpoint of the interval.
    */
   public CalriraReal getUpper()
   {
      return upper;
   }

   /**
    * Get the optional middle value of the interval.
    *
    * @return The middle value of the interval, or null.
    */
   public CalriraReal getMain()
   {
      return main;
   }

   public String toString()
   {
      return toString(NumericFormatOptions.INSTANCE);
   }

   public String toString(FormatOptions options)
   {
      // INPUT_FORM is read with a default of false, giving the plain "[a, b]" or "[a, m, b]" form.
      String ret = options.getBoolean("INPUT_FORM", false) ? "new interval[" : "[";
      ret += lower.toString(options) + ", ";

      if (main != null)
         ret += main.toString(options) + ", ";
      ret += upper.toString(options) + "]";

      return ret;
   }

   public String formatAsFloat(int precision, int sigDigits, int decimalPlaces,
                                  FormatOptions options)
   {
      // The INPUT_FORM prefix goes before the bracketed text built by the three-argument overload.
      String ret = options.getBoolean("INPUT_FORM", false) ? "new interval" : "";
      ret += formatAsFloat(precision, sigDigits, decimalPlaces);
      return ret;
   }

   public String formatAsFloat(int precision, int sigDigits, int decimalPlaces)
   {
      String ret = "[" + RealMath.formatAsFloat(lower, precision, sigDigits, decimalPlaces, BigDecimal.ROUND_FLOOR) + ", ";

      if (main != null)
         ret += RealMath.formatAsFloat(main, precision, sigDigits, decimalPlaces, BigDecimal.ROUND_HALF_UP) + ", ";

      ret += RealMath.formatAsFloat(upper, precision, sigDigits, decimalPlaces, BigDecimal.ROUND_CEILING) + "]";

      return ret;
   }

   public String formatDivideBy(Numeric num, Numeric unit,
                                  int precision, int sigDigits,
                                  int decimalPlaces, int format) throws NumericException
   {
      String ret;
      if (unit.isReal())
      {
         CalriraReal unitReal = (CalriraReal) unit;
         // Each slot is formatted separately with a different trailing argument: 3 for lower, 4
         // for main and 2 for upper.
         ret = "[" + RealMath.formatDivideBy(lower, unitReal, precision, sigDigits, decimalPlaces, BigDecimal.ROUND_FLOOR) + ", ";

         if (main != null)
            ret += RealMath.formatDivideBy(main, unitReal, precision, sigDigits, decimalPlaces, BigDecimal.ROUND_HALF_UP) + ", ";

         ret += RealMath.formatDivideBy(upper, unitReal, precision, sigDigits, decimalPlaces, BigDecimal.ROUND_CEILING) + "]";
      }
      else
      {
         // Non-real unit.  Format 3 is rejected; other formats
         // divide first and format the quotient.

         if (format == 3)
         {
            throw new NotRealException("RealInterval.formatDivideBy: When formatting "
               + toString() + " could not format to " + unit.toString()
               + "\nWhen formatting to non-real types, use formatSig, formatSci, or formatEng functions.");
         }

         // For a non-real unit, the num argument is divided rather than this interval's endpoints.
         Numeric divideByResult = NumericMath.divide(num, unit);
         ret = NumericMath.formatAsFloat(divideByResult, precision, sigDigits, decimalPlaces, format);
      }

      return ret;
   }

   //////////////////////////////////////////////////////////////
   //
   // Implementation of numeric functions
   /////////////////////////////////////////////////////////////

   public boolean isCalriraInteger()
   {
      return false;
   }

   public boolean isBigInteger()
   {
      return false;
   }

   public boolean isInt()
   {
      return false;
   }

   public boolean isRational()
   {
      return false;
   }

   public boolean isFloat()
   {
      return false;
   }

   public boolean isReal()
   {
      // Intervals report false, which makes every construct and constructMachine overload reject
      // them as endpoints.
      return false;
   }

   public boolean isComplex()
   {
      return false;
   }

   public boolean isInterval()
   {
      return true;
   }

   public double doubleValue() throws NotRealException
   {
      throw new NotRealException("Interval " + toString() +
                                    " cannot be converted to a double value.");
   }

   public CalriraFloat getCalriraFloatValue(MathContext machineContext) throws NotRealException
   {
      throw new NotRealException("Interval " + toString() +
                                    " cannot be converted to CalriraFloat.");
   }

   public CalriraFloat getCalriraRationalValue(MathContext machineContext) throws NotRealException
   {
      throw new NotRealException("Interval " + toString() +
                                    " cannot be converted to CalriraRational.");
   }

   //////////////////////////////////////////////////////////////
   //
   // Implementation of real functions
   /////////////////////////////////////////////////////////////

   /**
    * Returns a negated version of this value.
    *
    * @return An interval with upper and lower values swapped and
    * negated.
    */
   public RealInterval negate()
   {
      // Negation reverses the order, so the endpoints trade places. For example, [1, 2, 3] becomes
      // [-3, -2, -1], which is still ordered without any comparison.
      return main == null ? new RealInterval(upper.negate(), lower.negate()) :
         new RealInterval(upper.negate(), main.negate(), lower.negate());
   }

   public int hashCode()
   {
      // The + binds tighter than |, so the endpoint hashes are summed and then bit 30 is set. Main
      // is left out to match equals.
      return upper.hashCode() + lower.hashCode() | 0x40000000;
   }

   public boolean equals(Object arg)
   {
      if (this == arg)
         return true;
      else if (arg instanceof RealInterval)
      {
         RealInterval other = (RealInterval)arg;
         // Main is not compared, so [1, 2, 3] equals [1, 3].
         return other.upper.equals(upper) && other.lower.equals(lower);
      }
      else
         return false;
   }

   public void hashCodeDummy()
   {
   }

   public void equalsDummy()
   {
   }

   /**
    * This is a static setting. It affects every interval constructed afterwards by any caller.
    */
   public static void setCollapseIntervals(boolean val)
   {
      collapseIntervals = val;
   }


   /**
    * Gets the setting of collapseIntervals.  If collapseIntervals is true,
    * whenever Calrira would normally create an interval with upper and lower
    * bounds the same, it instead creates a real number.
    *
    * @return true if collapseIntervals is enabled.
    */
   public static boolean getCollapseIntervals()
   {
      return collapseIntervals;
   }
}
