/*
 * Interval arithmetic over real intervals: most operations compute an enclosing result whose lower
 * bound is rounded downward and upper bound upward, plus a separate main value computed with the
 * caller's MathContext when the inputs carry a main point. Generic entry points taking Numeric
 * (add, multiply, power, compare, mod and two-argument arctan) test which arguments are intervals
 * or reals and cast to typed overloads; subtract and divide reduce to add and multiply through
 * negation and reciprocal. getBounds classifies an interval against zero and getPowerBounds
 * against one, and those codes select endpoint pairs in the case tables for products, powers, abs
 * and arctan. Results are built with RealInterval.construct or constructMachine, and cases with no
 * real or non-empty result throw NotImplementedException. The class holds no mutable state; its
 * only shared data are static constants.
 */
package calrira.numeric;

import calrira.errors.NotAnIntegerException;
import calrira.errors.NotRealException;

/**
 *  This static class contains functions to manipulate intervals of real numbers.
 */ 

public class RealIntervalMath {

   /**
    * Classification codes returned by getBounds (position relative to zero) and reused by
    * getPowerBounds for position relative to one; ERROR_CASE comes back when a sign or comparison
    * result is not -1, 0 or 1.
    */
   private final static int BELOW_ZERO = -1;
   private final static int CONTAINS_ZERO = 0;
   private final static int ABOVE_ZERO = 1;
   private final static int ERROR_CASE = -2;

   // These use the Java double approximations of pi, which will be
   // several digits off at the end.
   private final static CalriraFloat PI = new CalriraFloat(Math.PI);
   /**
    * PI and NEGATIVE_PI serve as fixed endpoints or fixed results in the two-argument arctan
    * overloads.
    */
   private final static CalriraFloat NEGATIVE_PI = new CalriraFloat(-Math.PI);

   /**
    * HALF_PI is the quadrant width that sin and cos pass to getQuadrant, and with NEGATIVE_HALF_PI
    * it is returned directly by arctan(interval, real) when the real is zero.
    */
   private final static CalriraFloat HALF_PI = new CalriraFloat(Math.PI/2);
   private final static CalriraFloat NEGATIVE_HALF_PI = new CalriraFloat(-Math.PI/2);

   /**
    * TWO_PI is the width beyond which sin and cos give [-1, 1] outright, and the shift that arctan
    * applies to move an endpoint or main value by one full turn.
    */
   private final static CalriraFloat TWO_PI = new CalriraFloat(2*Math.PI);
   
   
   /**
    * Routes to the typed overloads after checking which argument is an interval; because addition
    * commutes, a real plus an interval reuses addIntervalToReal with the arguments swapped. Two
    * non-intervals, or an interval paired with something that is neither real nor interval, reach
    * the NotImplementedException at the end.
    */
   public static Numeric add(Numeric a1, Numeric a2, MathContext context)
		   throws NumericException {

      if (a1.isInterval()) {
         RealInterval r1 = (RealInterval) a1;
	 if (a2.isInterval())
	    return addIntervals(r1, (RealInterval) a2, context);

	 if (a2.isReal()) 
	    return addIntervalToReal(r1, (CalriraReal) a2, context);

      } else if (a2.isInterval()) {
         RealInterval r2 = (RealInterval) a2;
	 if (a1.isReal())
	    return addIntervalToReal(r2, (CalriraReal) a1, context);
      }

      throw new NotImplementedException("Unexpected types in RealIntervalMath.add:[" + a1 + ", " + a2 + "]", true);
   }


   /**
    * Same dispatch as add: a real times an interval swaps the arguments into
    * multiplyIntervalByReal, which is valid since multiplication commutes.
    */
   public static Numeric multiply(Numeric a1, Numeric a2, MathContext context)
		   throws NumericException {

      if (a1.isInterval()) {
         RealInterval r1 = (RealInterval) a1;
	 if (a2.isInterval())
	    return multiplyIntervals(r1, (RealInterval) a2, context);

	 if (a2.isReal()) 
	    return multiplyIntervalByReal(r1, (CalriraReal) a2, context);

      } else if (a2.isInterval()) {
         RealInterval r2 = (RealInterval) a2;
	 if (a1.isReal())
	    return multiplyIntervalByReal(r2, (CalriraReal) a1, context);
      }

      throw new NotImplementedException("Unexpected types in RealIntervalMath.multiply: [" + a1 + ", " + 
                                        a2 + "]", true);
   }


   /**
    * Unlike add and multiply, the arguments cannot be swapped here, so a real base with an
    * interval exponent goes to its own method, powerRealByInterval.
    */
   public static Numeric power(Numeric a1, Numeric a2, MathContext context)
		   throws NumericException {
      if (a1.isInterval()) {
         RealInterval r1 = (RealInterval) a1;
	 if (a2.isInterval())
	    return powerIntervals(r1, (RealInterval) a2, context);

	 if (a2.isReal()) 
	    return powerIntervalByReal(r1, (CalriraReal) a2, context);

      } else if (a2.isInterval()) {
         RealInterval r2 = (RealInterval) a2;
	 if (a1.isReal())
	    return powerRealByInterval((CalriraReal) a1, r2, context);
      }

      throw new NotImplementedException("Unexpected types in RealIntervalMath.power: [" + a1 + ", " + 
                                        a2 + "]", true);
   }

   
   /**
    * Addition is increasing in both arguments, so the new lower bound is the sum of the lower
    * bounds rounded toward minus infinity and the new upper bound the sum of the upper bounds
    * rounded toward plus infinity; for example [1,2] + [3,5] gives [4,7]. Only the main value uses
    * the caller's context.
    */
   public static Numeric addIntervals(RealInterval r1, RealInterval r2, MathContext context)
		   throws NumericException {

      CalriraReal start = RealMath.add(r1.getLower(), r2.getLower(), NumericMath.ROUND_FLOOR);
      CalriraReal end = RealMath.add(r1.getUpper(), r2.getUpper(), NumericMath.ROUND_CEILING);
      
      CalriraReal main1 = r1.getMain();
      CalriraReal main2 = r2.getMain();
      // The main value stays null unless both operands carry one, and a null main selects the
      // two-argument constructor below.
      CalriraReal main = null;

      // Calculate main part of interval
      if ((main1 != null) && (main2 != null))
         main = RealMath.add(main1, main2, context);    

      if (main == null)
         return RealInterval.construct(start, end, context);

      return RealInterval.construct(start, main, end, context);
   }

   
   
   public static Numeric subtract(Numeric a1, Numeric a2, MathContext context)
		   throws NumericException {
      // Subtraction is expressed as adding the negated second argument, so all rounding and
      // main-value handling comes from add.
      return add(a1, NumericMath.negate(a2), context);
   }


   public static Numeric divide(Numeric a1, Numeric a2, MathContext context)
		   throws NumericException {
      // Division multiplies by the reciprocal of the divisor as produced by
      // NumericMath.reciprocal, so the outcome for a divisor interval depends on how that
      // reciprocal handles it.
      return multiply(a1, NumericMath.reciprocal(a2, context), context);
   }


   /**
    * 1/x is decreasing on any interval that stays on one side of zero, so the endpoints swap: the
    * new lower bound is 1/upper rounded down and the new upper bound is 1/lower rounded up. For
    * example [2,4] becomes [0.25,0.5]. Because containsZero counts endpoints, an interval such as
    * [0,3] or [-2,0] is rejected as well as one that straddles zero.
    */
   public static Numeric reciprocal(RealInterval r, MathContext context)
           throws NumericException {
      // Check to see if its bounds are compatible: that is, it does not contain zero
      boolean containsZero = containsZero(r);

      if (containsZero) 
           throw new NotImplementedException("Dividing by interval " + r.toString() +
                                        " containing zero.", false);

      CalriraReal main = r.getMain();
      CalriraReal newStart = RealMath.reciprocal(r.getUpper(), NumericMath.ROUND_FLOOR);
      CalriraReal newEnd = RealMath.reciprocal(r.getLower(), NumericMath.ROUND_CEILING);
      CalriraReal newMain;

      if (main == null)
            return RealInterval.construct(newStart, newEnd, context);
      else {
	     // The main value is the plain reciprocal of the old main under the caller's context,
	     // without outward rounding.
	     newMain = RealMath.reciprocal(main, context);
             return RealInterval.construct(newStart, newMain, newEnd, context);
      }
   }

   
   /**
    * Raises an interval to a real exponent. Integer exponents are handled first: a negative
    * integer becomes the reciprocal of a positive power, and non-negative integers pick bounds by
    * parity and by the signs of the endpoints. When that path does not return, including when
    * getInt throws NotAnIntegerException, control reaches the general path, which rejects a
    * negative lower bound and otherwise treats x^y as monotonic in x. A NotRealException anywhere
    * is rethrown as NotImplementedException.
    */
   public static Numeric powerIntervalByReal(RealInterval r1, CalriraReal r2, MathContext context)
		   throws NumericException {

      Numeric start;
      Numeric end;
      try {
      try {
        if (r2.isCalriraInteger()) {

	   int intValue = ((CalriraInteger) r2).getInt();
		   
	   // x^-n = 1/x^n: for example [2,3]^-2 first computes [4,9] through power and then takes its
	   // reciprocal, [1/9,1/4]. The reciprocal step makes a base interval that touches or contains
	   // zero fail.
	   if (intValue < 0) {
	      Numeric val = power(r1, CalriraInteger.construct(-intValue), context);
	      return NumericMath.reciprocal(val, context);
	   }

	   if (intValue >= 0) {
	      // The lowest bit of the integer decides parity; even powers are not monotonic across
	      // zero, so they need the special cases below when the lower bound is negative.
	      boolean evenFlag = ((intValue & 0x1) == 0); 

	      if (evenFlag && (r1.getLower().realSignum() < 0)) {
	          // With both endpoints at or below zero, an even power decreases as x rises, so the
	          // bounds swap: [-3,-2]^2 gives start (-2)^2 = 4 and end (-3)^2 = 9.
	          if (evenFlag && (r1.getUpper().realSignum() <= 0)) {
	       	     start = RealMath.power(r1.getUpper(), r2, NumericMath.ROUND_FLOOR);
                     end = RealMath.power(r1.getLower(), r2, NumericMath.ROUND_CEILING);
		  } else {
		     // Here the lower bound is negative and the upper positive, which getBounds reports as
		     // CONTAINS_ZERO. The smallest even power is then 0 at x = 0 and the largest is the
		     // larger endpoint magnitude to the power n: [-3,2]^2 gives [0,9].
		     int bounds = getBounds(r1);
		     if (evenFlag && (bounds == CONTAINS_ZERO)) {
		        // One of our bounds is below zero, and the other's above --- must contain zero!
	       	        start = CalriraInt.ZERO; 
                        CalriraReal mag  = magnitude(r1, NumericMath.MACHINE_ROUND_CEILING);
                        end = RealMath.power(mag, r2, NumericMath.MACHINE_ROUND_CEILING);
		     } else {
			// We'll get complex values... bail
			start = null;
			// Leaving start null skips the return below, so control falls through to the general
			// path, which throws for a negative lower bound.
			end = null;
		     }	
	          }
	      } else {
		// Odd exponent or non-negative lower bound: the power is monotonic.
	       	start = RealMath.power(r1.getLower(), r2, NumericMath.ROUND_FLOOR);
                end = RealMath.power(r1.getUpper(), r2, NumericMath.ROUND_CEILING);
	      }
		
              // Every branch that assigns start a power result returns here, with or without a
              // main value.
              if (start != null) {
                CalriraReal main = r1.getMain();
             	if (main == null)
                   return RealInterval.constructMachine(start, end, context);
       	        // The main value is the integer power of the old main under the caller's context
       	        // and is not rounded outward like the bounds.
       	        return RealInterval.constructMachine(start, RealMath.power(main, r2, context), end, context); 
	      }
	   }
	}
      } catch (NotAnIntegerException e) {
      } // Fall through on exception

      CalriraReal main = r1.getMain();

      // The general path needs a non-negative base: a negative base with a non-integer exponent
      // has no real value, so the whole interval is rejected.
      if (RealMath.compare(r1.getLower(), CalriraInt.ZERO, context) < 0) {
      	// Lower bound is below zero... we'll get complex values.
	if (r2.isCalriraInteger())
        {}
      	throw new NotImplementedException("RealIntervalMath.powerIntervalByReal would return complex number for this range: " +
		 r1.toString() + "^" + r2.toString(), false);
      }

      // On a non-negative base, x^y rises with x for y >= 0 and falls for y < 0, so a negative
      // exponent swaps the endpoints: [4,9]^0.5 gives [2,3] and [4,9]^-0.5 gives [1/3,1/2].
      if (r2.realSignum() >= 0) {
        start = RealMath.power(r1.getLower(), r2, NumericMath.MACHINE_ROUND_FLOOR);
        end = RealMath.power(r1.getUpper(), r2, NumericMath.MACHINE_ROUND_CEILING);
      } else {
        start = RealMath.power(r1.getUpper(), r2, NumericMath.MACHINE_ROUND_FLOOR);
        end = RealMath.power(r1.getLower(), r2, NumericMath.MACHINE_ROUND_CEILING);
      }	
  
      if (main == null)
         return RealInterval.constructMachine(start, end, context);

      return RealInterval.constructMachine(start, RealMath.power(main, r2, context), end, context);

      } catch (NotRealException nre) {
        throw new NotImplementedException("RealIntervalMath.power not implemented for this range:" +
					 r1.toString() + "^" + r2.toString(), false);
      }
   }


   /**
    * Raises a real base to an interval exponent. For a base of at least one, b^y rises with y, so
    * the lower exponent gives the lower bound: 2^[1,3] gives [2,8]. For a base strictly between
    * zero and one, b^y falls, so the endpoints swap: 0.5^[1,3] gives [0.125,0.5]. A base of
    * exactly one takes the first branch and yields [1,1]; zero or negative bases throw.
    */
   public static Numeric powerRealByInterval(CalriraReal r1, RealInterval r2, MathContext context)
		   throws NumericException {

      Numeric start;
      Numeric end;
      try {
      
      if (RealMath.compare(r1, CalriraInt.ONE, context) >= 0) {
        start = RealMath.power(r1, r2.getLower(), NumericMath.MACHINE_ROUND_FLOOR);
        end = RealMath.power(r1, r2.getUpper(), NumericMath.MACHINE_ROUND_CEILING);
      } else if (RealMath.compare(r1, CalriraInt.ZERO, context) > 0) {
        start = RealMath.power(r1, r2.getUpper(), NumericMath.MACHINE_ROUND_FLOOR);
        end = RealMath.power(r1, r2.getLower(), NumericMath.MACHINE_ROUND_CEILING);
      } else {
      	// We'll get complex values... bail
      	throw new NotImplementedException("RealIntervalMath.powerRealByInterval would return complex number for this range: " +
				 r1.toString() + "^" + r2.toString(), false);
      }

      // The main value comes from the exponent interval's main point, raised from the same real
      // base.
      CalriraReal main = r2.getMain();

      if (main == null)
         return RealInterval.construct(start, end, context);

      return RealInterval.construct(start, RealMath.power(r1, main, context), end, context);

     } catch (NotRealException nre) {
        throw new NotImplementedException("RealIntervalMath.power not implemented for this range: " +
					 r1.toString() + "^" + r2.toString(), false);
      }
   }


   /**
    * Sign classes of the two intervals pick which endpoint pairs give the extreme products: the
    * lower bound is start1*end1 rounded down and the upper bound start2*end2 rounded up, where
    * start1 and start2 always come from r1 and end1 and end2 from r2. Only when both intervals
    * straddle zero are four products needed, because either mixed-sign product can be the minimum
    * and either same-sign product the maximum.
    */
   public static Numeric multiplyIntervals(RealInterval r1, RealInterval r2, MathContext context)
		   throws NumericException {

      // Classify each interval relative to zero.
	  
      int bounds1 = getBounds(r1);
      int bounds2 = getBounds(r2);
      
      CalriraReal startNumeric = null;
      CalriraReal endNumeric = null;
      boolean calcNumeric = false;
      CalriraReal start1 = null;
      CalriraReal start2 = null;
      CalriraReal end1 = null;
      CalriraReal end2 = null;

      switch (bounds1) {

         // Both at or below zero: the smallest product is upper*upper and the largest lower*lower,
         // e.g. [-3,-2]*[-5,-4] gives [8,15].
         case BELOW_ZERO:
            switch (bounds2) {
               case BELOW_ZERO:
                  start1 = r1.getUpper();
                  end1 = r2.getUpper();

                  start2 = r1.getLower();
                  end2 = r2.getLower();
                  break;

               // r1 negative, r2 straddling: [-3,-2]*[-1,4] gives lower -3*4 = -12 and upper -3*-1
               // = 3.
               case CONTAINS_ZERO:
                  start1 = r1.getLower();
                  end1 = r2.getUpper();

                  start2 = r1.getLower();
                  end2 = r2.getLower();
                  break;

               // r1 negative, r2 non-negative: [-3,-2]*[4,5] gives lower -3*5 = -15 and upper -2*4
               // = -8.
               case ABOVE_ZERO:
                  start1 = r1.getLower();
                  end1 = r2.getUpper();

                  start2 = r1.getUpper();
                  end2 = r2.getLower();
                  break;
                  
            }
            break;
            
         case CONTAINS_ZERO:
            switch (bounds2) {
               // r1 straddling, r2 negative: [-2,3]*[-5,-4] gives lower 3*-5 = -15 and upper -2*-5
               // = 10.
               case BELOW_ZERO:
                  start1 = r1.getUpper();
                  end1 = r2.getLower();

                  start2 = r1.getLower();
                  end2 = r2.getLower();
                  break;

               case CONTAINS_ZERO:
                  // Both straddle zero: [-2,3]*[-1,4] gives lower min(-2*4, 3*-1) = -8 and upper
                  // max(-2*-1, 3*4) = 12. The flag stops the generic two-product step below from
                  // overwriting these.
                  calcNumeric = true;
                  startNumeric = RealMath.min( RealMath.multiply(r1.getLower(), r2.getUpper(), NumericMath.ROUND_FLOOR), 
                                                RealMath.multiply(r1.getUpper(), r2.getLower(), NumericMath.ROUND_FLOOR), context);

                  endNumeric = RealMath.max( RealMath.multiply(r1.getLower(), r2.getLower(), NumericMath.ROUND_CEILING), 
                                                RealMath.multiply(r1.getUpper(), r2.getUpper(), NumericMath.ROUND_CEILING), context);
				break;

               // r1 straddling, r2 non-negative: [-2,3]*[4,5] gives lower -2*5 = -10 and upper 3*5
               // = 15.
               case ABOVE_ZERO:
                  start1 = r1.getLower();
                  end1 = r2.getUpper();

                  start2 = r1.getUpper();
                  end2 = r2.getUpper();
                  break;
                  
            }
            break;

         case ABOVE_ZERO:
            switch (bounds2) {
               // r1 non-negative, r2 negative: [2,3]*[-5,-4] gives lower 3*-5 = -15 and upper 2*-4
               // = -8.
               case BELOW_ZERO:
                  start1 = r1.getUpper();
                  end1 = r2.getLower();

                  start2 = r1.getLower();
                  end2 = r2.getUpper();
                  break;

               // r1 non-negative, r2 straddling: [2,3]*[-1,4] gives lower 3*-1 = -3 and upper 3*4
               // = 12.
               case CONTAINS_ZERO:
                  start1 = r1.getUpper();
                  end1 = r2.getLower();

                  start2 = r1.getUpper();
                  end2 = r2.getUpper();
                  break;

               // Both non-negative: lower*lower and upper*upper, so [2,3]*[4,5] gives [8,15].
               case ABOVE_ZERO:
                  start1 = r1.getLower();
                  end1 = r2.getLower();

                  start2 = r1.getUpper();
                  end2 = r2.getUpper();
                  break;
                  
            }
            break;

      }

      if (!calcNumeric) {
        startNumeric = RealMath.multiply(start1, end1, NumericMath.ROUND_FLOOR);
        endNumeric = RealMath.multiply(start2, end2, NumericMath.ROUND_CEILING);
      }
      
      CalriraReal main1 = r1.getMain();
      CalriraReal main2 = r2.getMain();
      // Without a main value on both sides the result carries none; otherwise the main value is
      // the product of the two mains under the caller's context.
      if ((main1 == null) || (main2 == null))
         return RealInterval.construct(startNumeric, endNumeric, context);

      CalriraReal main = RealMath.multiply(main1, main2, context);
      return RealInterval.construct(startNumeric, main, endNumeric, context);
   }
   
   
   /**
    * Uses the same endpoint-selection tables as multiplyIntervals, applied to powers: since x^y =
    * exp(y ln x) and exp is increasing, the extremes of x^y follow those of the product y ln x,
    * and ln x is below, straddling, or at or above zero exactly when x is below, straddling, or at
    * or above one. That is why the base is classified by getPowerBounds against one and the
    * exponent by getBounds against zero. Lower bounds use start1^end1 rounded down and upper
    * bounds start2^end2 rounded up.
    */
   public static Numeric powerIntervals(RealInterval r1, RealInterval r2, MathContext context)
		   throws NumericException {

      // Classify the base relative to one and the exponent relative to zero.
      int bounds1 = getPowerBounds(r1, context);
      int bounds2 = getBounds(r2);
      
      Numeric startNumeric = null;
      Numeric endNumeric = null;
      boolean calcNumeric = false;
      CalriraReal start1 = null;
      CalriraReal start2 = null;
      CalriraReal end1 = null;
      CalriraReal end2 = null;

      // A base interval reaching below zero is rejected before classification, since a fractional
      // exponent would give complex values.
      if (r1.getLower().realSignum() < 0)  
         throw new NotImplementedException("RealIntervalMath.powerIntervals would return complex number for this range: " +
				 r1.toString() + "^" + r2.toString(), false);

      switch (bounds1) {

         case BELOW_ZERO:
            switch (bounds2) {
               // Base at or below one, exponent at or below zero: [0.2,0.5]^[-3,-2] gives lower
               // 0.5^-2 = 4 and upper 0.2^-3 = 125.
               case BELOW_ZERO:
                  start1 = r1.getUpper();
                  end1 = r2.getUpper();

                  start2 = r1.getLower();
                  end2 = r2.getLower();
                  break;

               case CONTAINS_ZERO:
                  start1 = r1.getLower();
                  end1 = r2.getUpper();

                  start2 = r1.getLower();
                  end2 = r2.getLower();
                  break;

               case ABOVE_ZERO:
                  start1 = r1.getLower();
                  end1 = r2.getUpper();

                  start2 = r1.getUpper();
                  end2 = r2.getLower();
                  break;
                  
            }
            break;
            
         case CONTAINS_ZERO:
            switch (bounds2) {
               case BELOW_ZERO:
                  start1 = r1.getUpper();
                  end1 = r2.getLower();

                  start2 = r1.getLower();
                  end2 = r2.getLower();
                  break;

               // Base straddles one and exponent straddles zero, so four powers are compared:
               // [0.5,2]^[-1,1] gives lower min(0.5^1, 2^-1) = 0.5 and upper max(0.5^-1, 2^1) = 2.
               case CONTAINS_ZERO:
                  calcNumeric = true;

                  startNumeric = RealMath.min( (CalriraReal) RealMath.power(r1.getLower(), r2.getUpper(), NumericMath.MACHINE_ROUND_FLOOR), 
                                                (CalriraReal) RealMath.power(r1.getUpper(), r2.getLower(), NumericMath.MACHINE_ROUND_FLOOR), context);

                  endNumeric = RealMath.max( (CalriraReal) RealMath.power(r1.getLower(), r2.getLower(), NumericMath.MACHINE_ROUND_CEILING), 
                                                (CalriraReal) RealMath.power(r1.getUpper(), r2.getUpper(), NumericMath.MACHINE_ROUND_CEILING), context);
				break;

               case ABOVE_ZERO:
                  start1 = r1.getLower();
                  end1 = r2.getUpper();

                  start2 = r1.getUpper();
                  end2 = r2.getUpper();
                  break;
                  
            }
            break;

         case ABOVE_ZERO:
            switch (bounds2) {
               case BELOW_ZERO:
                  start1 = r1.getUpper();
                  end1 = r2.getLower();

                  start2 = r1.getLower();
                  end2 = r2.getUpper();
                  break;

               case CONTAINS_ZERO:
                  start1 = r1.getUpper();
                  end1 = r2.getLower();

                  start2 = r1.getUpper();
                  end2 = r2.getUpper();
                  break;

               // Base at or above one, exponent non-negative: both bounds come from like
               // endpoints, e.g. [2,3]^[1,2] gives [2,9].
               case ABOVE_ZERO:
                  start1 = r1.getLower();
                  end1 = r2.getLower();

                  start2 = r1.getUpper();
                  end2 = r2.getUpper();
                  break;
                  
            }
            break;

      }

      if (!calcNumeric) {
        startNumeric = RealMath.power(start1, end1, NumericMath.MACHINE_ROUND_FLOOR);
        endNumeric = RealMath.power(start2, end2, NumericMath.MACHINE_ROUND_CEILING);
      }
      
      CalriraReal main1 = r1.getMain();
      CalriraReal main2 = r2.getMain();
      // Only the main power and construction are inside this try; a NotRealException there is
      // rethrown with its message appended.
      try {
         if ((main1 == null) || (main2 == null))
            return RealInterval.construct(startNumeric, endNumeric, context);

         return RealInterval.construct(startNumeric, RealMath.power(main1, main2, context), endNumeric, context);
      } catch (NotRealException nre) {
        throw new NotImplementedException("RealIntervalMath.power threw NotRealException for this range: " +
			 r1.toString() + "^" + r2.toString() + "\n " + nre.getMessage(), false);
      }
   }


   /**
    * Adding a constant shifts both endpoints the same way, with outward rounding: [1,2] + 3 gives
    * [4,5].
    */
   public static Numeric addIntervalToReal(RealInterval r1, CalriraReal r2, MathContext context)
		   throws NumericException {

      CalriraReal start = RealMath.add(r1.getLower(), r2, NumericMath.ROUND_FLOOR);
      CalriraReal end = RealMath.add(r1.getUpper(), r2, NumericMath.ROUND_CEILING);

      CalriraReal main = r1.getMain();

      if (main == null)
          return RealInterval.construct(start, end, context);
          
      return RealInterval.construct(start, RealMath.add(main, r2, context), end, context);
   }


   /**
    * A negative factor reverses order, so the upper endpoint supplies the lower bound: [1,2] * -3
    * gives [-6,-3]. A zero factor has sign 0, takes the non-negative branch and gives [0,0].
    */
   public static Numeric multiplyIntervalByReal(RealInterval r1, CalriraReal r2, MathContext context)
		   throws NumericException {

      CalriraReal start = RealMath.multiply(r2.realSignum() < 0 ? r1.getUpper() : r1.getLower(), r2, NumericMath.ROUND_FLOOR);
      CalriraReal end = RealMath.multiply(r2.realSignum() < 0 ? r1.getLower() : r1.getUpper(), r2, NumericMath.ROUND_CEILING);

      CalriraReal main = r1.getMain();
      if (main == null)
            return RealInterval.construct(start, end, context);

      return RealInterval.construct(start, RealMath.multiply(main, r2, context), end, context);
   }

   
   /**
    * Chooses by sign class: an interval at or below zero is negated, one at or above zero is
    * returned as the same object, and one straddling zero becomes [0, max(-lower, upper)], e.g.
    * [-3,2] gives [0,3]. Since getBounds treats a lower bound of zero as ABOVE_ZERO, [0,5] comes
    * back unchanged. An ERROR_CASE classification prints to standard error and returns null.
    */
   public static Numeric abs(RealInterval interval, MathContext context)
          throws NumericException {
     int bounds = getBounds(interval);

     Numeric result = interval;

     switch (bounds) {

        case BELOW_ZERO: 
           interval = interval.negate();
           result = interval;
           break;
           
        case ABOVE_ZERO: 
           
           break;

        case CONTAINS_ZERO:
           CalriraReal main = interval.getMain();
           CalriraReal start = CalriraInt.ZERO;
           // -lower is compared with upper to find the larger distance from zero; the main value,
           // if any, becomes its absolute value.
           CalriraReal end = RealMath.max(interval.getLower().negate(), interval.getUpper(), context);

           if (main == null)
              result = RealInterval.construct(start, end, context);
           else
              result = RealInterval.construct(start, RealMath.abs(main, context), end, context);
           break;

        default:
            System.err.println("Error in RealIntervalMath.abs");
            result = interval = null;

     }

     return result;  
   }
   
   
   /**
    * Largest absolute value over the interval, found from the endpoints alone with upward
    * rounding: [-3,2] gives 3. powerIntervalByReal uses it as the base for the upper bound of an
    * even power over an interval straddling zero.
    */
   public static CalriraReal magnitude(RealInterval interval, MathContext context) {

      return RealMath.max(RealMath.abs(interval.getLower(), NumericMath.ROUND_CEILING),
                                RealMath.abs(interval.getUpper(), NumericMath.ROUND_CEILING), context);
   }


   /**
    * Smaller absolute value of the endpoints, rounded down, or 0 for an interval that holds zero.
    * Example [-3,-2] gives 2.
    */
   public static CalriraReal mignitude(RealInterval interval, MathContext context) {
      // The zero test comes first because the smaller endpoint magnitude is not the smallest
      // absolute value once zero lies inside; [-3,2] would otherwise give 2.
      if (containsZero(interval))
         return CalriraInt.ZERO;

      return RealMath.min(RealMath.abs(interval.getLower(), NumericMath.ROUND_FLOOR),
                                RealMath.abs(interval.getUpper(), NumericMath.ROUND_FLOOR), context);
   }


   /**
    * Inclusive test: an interval counts as containing zero when either endpoint is zero, so [0,4]
    * and [-1,0] both return true.
    */
   private final static boolean containsZero(RealInterval r) {
      return ((r.getLower().realSignum() <= 0) &&
	      (r.getUpper().realSignum() >= 0));
   }

   
   /**
    * Classifies by endpoint signs only. A negative lower bound gives BELOW_ZERO when the upper is
    * at most zero and CONTAINS_ZERO when it is positive; a lower bound of zero or above gives
    * ABOVE_ZERO. So [-2,0] is BELOW_ZERO and [0,3] is ABOVE_ZERO, whereas containsZero counts both
    * as holding zero. Any sign value other than -1, 0 or 1 gives ERROR_CASE.
    */
   private final static int getBounds(RealInterval r) {
       switch (r.getLower().realSignum()) {
          case -1:
             switch (r.getUpper().realSignum()) {
                // 0 Case is positive zero...
                case  0 : case -1: return BELOW_ZERO;
                case  1:           return CONTAINS_ZERO;
                default: return ERROR_CASE;
             }
          // positive zero is also above zero
          case 0: case 1:
             return ABOVE_ZERO;
          default: return ERROR_CASE;
       }
   }


   /**
    * Same scheme as getBounds with one in place of zero, reusing the zero-based labels: [0.5,1]
    * gives BELOW_ZERO, [0.5,2] CONTAINS_ZERO and [1,3] ABOVE_ZERO. It switches on the exact values
    * -1, 0 and 1 from RealMath.compare; any other result gives ERROR_CASE.
    */
   private final static int getPowerBounds(RealInterval r, MathContext context) {
         switch (RealMath.compare(r.getLower(), CalriraInt.ONE, context)) {
             case -1:
                switch (RealMath.compare(r.getUpper(), CalriraInt.ONE, context)) {
                   case -1: case 0: return BELOW_ZERO;
                   case  1:           return CONTAINS_ZERO;
                   default: return ERROR_CASE;
                }
             case 0: case 1:
                          return ABOVE_ZERO;
             default: return ERROR_CASE;
       }
   }


   /**
    * ln is increasing, so the lower endpoint gives the lower bound rounded down and the upper
    * endpoint the upper bound rounded up. The endpoint logarithms are computed before the try, so
    * an exception from them propagates unchanged; only a NotRealException from the main value or
    * construction is converted.
    */
   public static Numeric ln(RealInterval a1, MathContext context)
		   throws NumericException {
      Numeric start = RealMath.ln(a1.getLower(), NumericMath.MACHINE_ROUND_FLOOR);
      Numeric end = RealMath.ln(a1.getUpper(), NumericMath.MACHINE_ROUND_CEILING);

      CalriraReal main = a1.getMain();

      try {
            if (main == null)
               return RealInterval.constructMachine(start, end, context);
          
            return RealInterval.constructMachine(start, RealMath.ln(main, context), end, context);
      
      } catch (NotRealException nre) {
           throw new NotImplementedException("RealIntervalMath.ln:  Passed interval that produced non-real values: " + a1.toString(), false);
      }

   }


   /**
    * exp is increasing and handled exactly like ln: [0,1] gives about [1, 2.718], with the same
    * split between endpoint errors and main-value errors.
    */
   public static Numeric exp(RealInterval a1, MathContext context)
		   throws NumericException {
      Numeric start = RealMath.exp(a1.getLower(), NumericMath.MACHINE_ROUND_FLOOR);
      Numeric end = RealMath.exp(a1.getUpper(), NumericMath.MACHINE_ROUND_CEILING);

      CalriraReal main = a1.getMain();

      try {
            if (main == null)
               return RealInterval.constructMachine(start, end, context);
          
            return RealInterval.constructMachine(start, RealMath.exp(main, context), end, context);
      
      } catch (NotRealException nre) {
           throw new NotImplementedException("RealIntervalMath.exp:  Passed interval that produced non-real values: " + a1.toString(), false);
      }

   }


    /**
     * Compares an interval with an interval or a real number.
     *
     * @param a1 an interval or a real number
     * @param a2 an interval or a real number
     * @return +1 if a1>a2, -1 if a1&lt;a2
     * @throws OverlapException if the arguments overlap
     */
   public static int compare(Numeric a1, Numeric a2, MathContext context)
		   throws NotImplementedException, OverlapException {

      // At least one argument must be an interval; two reals, or any non-real non-interval
      // argument, end in NotImplementedException.
      if (a1.isInterval()) {
        if (a2.isInterval()) 
          return compare((RealInterval) a1, (RealInterval) a2, context);

        if (a2.isReal())
          return compare((RealInterval) a1, (CalriraReal) a2, context);
      } else if (a2.isInterval()) {
        if (a1.isReal())
          return compare((CalriraReal) a1, (RealInterval) a2, context);
      }

      throw new NotImplementedException("RealIntervalMath.compare: Unexpected arguments to compare: " + a1.toString() + ", " + a2.toString(), true);
   }


   /**
    * Order is decided only when the interval lies strictly on one side of the real; touching
    * counts as overlap, so [1,2] against 2 throws OverlapException rather than returning -1.
    */
   public static int compare(RealInterval r1, CalriraReal r2, MathContext context)
      throws OverlapException {

      if (RealMath.compare(r1.getUpper(), r2, context) < 0)
         return -1;

      if (RealMath.compare(r1.getLower(), r2, context) > 0)
         return 1;

      throw new OverlapException(r1, r2);
   }


   /**
    * Mirror of the previous overload with the real first: 0 against [1,2] gives -1, 3 gives 1, and
    * 1 or 1.5 throws OverlapException.
    */
   public static int compare(CalriraReal r1, RealInterval r2, MathContext context)
      throws OverlapException {

      if (RealMath.compare(r1, r2.getLower(), context) < 0)
         return -1;

      if (RealMath.compare(r1, r2.getUpper(), context) > 0)
         return 1;

      throw new OverlapException(r1, r2);
   }


   /**
    * Intervals are ordered only when disjoint: [1,2] against [3,4] gives -1, while [1,3] against
    * [3,4] shares the point 3 and throws OverlapException.
    */
   public static int compare(RealInterval r1, RealInterval r2, MathContext context)
      throws OverlapException {

      if (RealMath.compare(r1.getUpper(), r2.getLower(), context) < 0)
         return -1;

      if (RealMath.compare(r1.getLower(), r2.getUpper(), context) > 0)
         return 1;

      throw new OverlapException(r1, r2);
   }

   
   /**
    * Bounds sin over the interval by locating its endpoints in quadrants of width pi/2. sin peaks
    * at the start of quadrant 1 (pi/2) and bottoms at the start of quadrant 3 (3pi/2), modulo 4;
    * if the interval passes one of these points the bound is set to 1 or -1, otherwise it is the
    * larger or smaller endpoint sine. For example [0.5,2] lies in quadrants 0 and 1, crosses a
    * peak, and gives about [0.479, 1].
    */
   public static Numeric sin(RealInterval r1, MathContext context)
               throws NumericException {
      CalriraReal start1;
      CalriraReal end1;

      CalriraReal start;
      CalriraReal end;
      
      start1 = r1.getLower();
      end1 = r1.getUpper();

      // If the interval is wider than 2 pi, the simplest thing is to return -1 to +1
      if (RealMath.compare(RealMath.subtract(end1, start1, context), TWO_PI, context) > 0) {
         start = CalriraInt.NEGATIVE_ONE;
         end = CalriraInt.ONE;
      } else {

         // Split up into quadrants of width pi/2...
         int startQuad = getQuadrant(start1, HALF_PI, context);
         int endQuad = getQuadrant(end1, HALF_PI, context);

         // Java's % keeps the sign of the dividend, so a negative quadrant is corrected into 0..3:
         // x = -0.5 gives floor(-0.318) = -1, and -1 % 4 = -1 becomes 3.
         int actualStartQuad = startQuad % 4;
         if (actualStartQuad < 0) actualStartQuad += 4;
      
         int actualEndQuad = endQuad % 4;
         if (actualEndQuad < 0) actualEndQuad += 4;

         // When the raw quadrants differ but the normalized end is not after the normalized start,
         // the end lies in the next turn and moves up by 4: raw quadrants 3 and 4 normalize to 3
         // and 0, and the end becomes 4.
         if ((startQuad != endQuad) && (actualStartQuad >= actualEndQuad))
            actualEndQuad += 4;

         // Determine if we cross a min or max within our interval
         boolean maxFound = ((actualStartQuad == 0 && actualEndQuad >= 1) || (actualStartQuad >= 1 && actualEndQuad >= 5)); 
         // With the start in 0..3, a peak is inside when the end reaches quadrant 1 from quadrant
         // 0, or quadrant 5 from a later start; a trough is inside when the end reaches 3 from a
         // start of 2 or less, or reaches 7.
         boolean minFound = ((actualStartQuad <= 2 && actualEndQuad >= 3) || (actualStartQuad <= 6 && actualEndQuad >= 7)); 
      
         double lowerBound;
         double upperBound;
         
         // Endpoint values are taken in double precision with Math.sin, so they carry the accuracy
         // of doubleValue and Math.sin rather than that of the caller's context.
         double start1double = start1.doubleValue();
         double end1double = end1.doubleValue();

         double start1Val = Math.sin(start1double);
         double end1Val = Math.sin(end1double);
          
         lowerBound = Math.min(start1Val, end1Val);
         upperBound = Math.max(start1Val, end1Val);

         if (minFound) {
            start = CalriraInt.NEGATIVE_ONE;
         } else {
            // Multiplying by one passes the double through RealMath.multiply with a floor rounding
            // mode, turning it into a CalriraReal for the lower bound; the upper bound below does
            // the same with ceiling rounding.
            start = RealMath.multiply(CalriraInt.ONE, new CalriraFloat(lowerBound), NumericMath.ROUND_FLOOR);
         }
         
         if (maxFound) {
            end = CalriraInt.ONE;
         } else {
            end = RealMath.multiply(CalriraInt.ONE, new CalriraFloat(upperBound), NumericMath.ROUND_CEILING);
         }


      }

      CalriraReal main = r1.getMain();
      if (main == null)
         return RealInterval.constructMachine(start, end, context);

      // The main value uses RealMath.sin with the caller's context, not the double path used for
      // the bounds.
      CalriraReal mainVal = RealMath.sin(main, context);
      return RealInterval.constructMachine(start, mainVal, end, context); 
   }

   
   /**
    * Same quadrant scheme as sin, but cos peaks at the start of quadrant 0 (multiples of 2pi,
    * normalized 4) and bottoms at the start of quadrant 2 (pi). Endpoint cosines come from
    * RealMath.cos with the caller's context instead of Math.cos. For example [3,4] lies in
    * quadrants 1 and 2, crosses the trough, and gives about [-1, -0.654].
    */
   public static Numeric cos(RealInterval r1, MathContext context)
               throws NumericException {
      CalriraReal start1;
      CalriraReal end1;
      
      CalriraReal start;
      CalriraReal end;
      
      start1 = r1.getLower();
      end1 = r1.getUpper();

      // If the interval is wider than 2 pi, the simplest thing is to return -1 to +1
      if (RealMath.compare(RealMath.subtract(end1, start1, context), TWO_PI, context) > 0) {
         start = CalriraInt.NEGATIVE_ONE;
         end = CalriraInt.ONE;
      } else {

         // Split up into quadrants of width pi/2...
         int startQuad = getQuadrant(start1, HALF_PI, context);
         int endQuad = getQuadrant(end1, HALF_PI, context);

         int actualStartQuad = startQuad % 4;
         if (actualStartQuad < 0) actualStartQuad += 4;
      
         int actualEndQuad = endQuad % 4;
         if (actualEndQuad < 0) actualEndQuad += 4;

         if ((startQuad != endQuad) && (actualStartQuad >= actualEndQuad))
            actualEndQuad += 4;

         // Determine if we cross a min or max within our interval
         boolean maxFound = (actualEndQuad >= 4);
         // As the normalized start is in 0..3, reaching 4 means a multiple of 2pi lies inside. A
         // trough is inside when the end reaches 2 from a start of 0 or 1, or reaches 6 from a
         // start of 2 or 3.
         boolean minFound = ((actualStartQuad <= 1 && actualEndQuad >= 2) || (actualStartQuad >= 2 && actualEndQuad >= 6)); 
      
         CalriraReal lowerBound;
         CalriraReal upperBound;
         

         CalriraReal start1Val = RealMath.cos(start1, context);
         CalriraReal end1Val = RealMath.cos(end1, context);
          
         lowerBound = RealMath.min(start1Val, end1Val, context);
         upperBound = RealMath.max(start1Val, end1Val, context);

         if (!maxFound) {
            end = upperBound;
         } else {
            end = CalriraInt.ONE;
         }

         if (!minFound) {
            start = lowerBound;
         } else {
            start = CalriraInt.NEGATIVE_ONE;
         }

      }
      
      CalriraReal main = r1.getMain();
      if (main == null)
         return RealInterval.constructMachine(start, end, context);

      CalriraReal mainVal = RealMath.cos(main, context);
      return RealInterval.constructMachine(start, mainVal, end, context); 
   }


   /**
    * The quotient treats the sine and cosine intervals as independent ranges, so it encloses tan
    * over the interval but may be wider than its exact range.
    */
   public static Numeric tan(RealInterval r1, MathContext context)
               throws NumericException {
      // The division fails if the cosine interval contains zero
      return divide(sin(r1, context), cos(r1, context), context);
   }

   
   /**
    * Returns floor(x / delta) as an int: x = 2 with delta = pi/2 gives floor(1.27) = 1, and x =
    * -0.5 gives -1. Callers normalize negative results themselves. A floor result that is not a
    * CalriraInt makes the method throw.
    */
   private static int getQuadrant(CalriraReal x, CalriraReal delta, MathContext context)
                   throws NumericException {
      CalriraReal quoInt = RealMath.floor(RealMath.divide(x, delta, context), context);

      if (! quoInt.isInt()) 
         throw new NotImplementedException("Unexpected return value from RealIntervalMath.getQuadrant: " + quoInt, true);
      
      return ((CalriraInt) quoInt).getInt();
   }


   /**
    * floor is non-decreasing, so flooring each endpoint and the main value gives the range of
    * integers hit: [1.2,3.7] gives [1,3].
    */
   public static Numeric floor(RealInterval r1, MathContext context)
               throws NumericException {
      CalriraReal r1Main = r1.getMain();
         
      if (r1Main == null)
         return RealInterval.construct(RealMath.floor(r1.getLower(), context), RealMath.floor(r1.getUpper(), context), context);
	 
      return RealInterval.construct(RealMath.floor(r1.getLower(), context), RealMath.floor(r1Main, context), RealMath.floor(r1.getUpper(), context), context);
   }

   /**
    * ceil is non-decreasing as well: [1.2,3.7] gives [2,4].
    */
   public static Numeric ceil(RealInterval r1, MathContext context)
               throws NumericException {
      CalriraReal r1Main = r1.getMain();
         
      if (r1Main == null)
         return RealInterval.construct(RealMath.ceil(r1.getLower(), context), RealMath.ceil(r1.getUpper(), context), context);
	 
      return RealInterval.construct(RealMath.ceil(r1.getLower(), context), RealMath.ceil(r1Main, context), RealMath.ceil(r1.getUpper(), context), context);
   }


   /**
    * Truncation toward zero is non-decreasing too, so endpoints map directly: [-1.5,2.5] gives
    * [-1,2].
    */
   public static Numeric truncate(RealInterval r1, MathContext context)
               throws NumericException {
      CalriraReal r1Main = r1.getMain();
         
      if (r1Main == null)
         return RealInterval.construct(RealMath.truncate(r1.getLower(), context), RealMath.truncate(r1.getUpper(), context), context);
	 
      return RealInterval.construct(RealMath.truncate(r1.getLower(), context), RealMath.truncate(r1Main, context), RealMath.truncate(r1.getUpper(), context), context);
   }


   /**
    * Only an interval dividend with a real divisor is handled; every other combination throws.
    */
   public static Numeric mod(Numeric a1, Numeric a2, MathContext context)
		      throws NumericException {
      if (a1.isInterval() &&
          a2.isReal())
        return mod((RealInterval) a1, (CalriraReal) a2, context);
	
       throw new NotImplementedException("mod is not defined for this combination of types: " +
                               a1 + " mod " + a2, false);
   }


   /**
    * Both endpoints are placed in periods of the divisor with getQuadrant. In the same period the
    * endpoint residues bound the result, e.g. [3.5,5] mod 3 gives [0.5,2]. In different periods
    * the interval crosses a multiple of the divisor, where the residue drops back to zero, so the
    * result is the whole range [0, r2], e.g. [5,7] mod 3 gives [0,3].
    */
   public static Numeric mod(RealInterval r1, CalriraReal r2, MathContext context)
                   throws NumericException {

      // Split up into quadrants of our divisor to determine how they vary...
      int startQuad = getQuadrant(r1.getLower(), r2, context);
      int endQuad = getQuadrant(r1.getUpper(), r2, context);

      CalriraReal start1;
      CalriraReal end1;

      if (startQuad != endQuad) {  // We're spanning a discontinuity
         start1 = CalriraInt.ZERO;
         end1 = r2;
      } else {
         start1 = RealMath.mod(r1.getLower(), r2, NumericMath.ROUND_FLOOR);
         end1 = RealMath.mod(r1.getUpper(), r2, NumericMath.ROUND_CEILING);
      }

      CalriraReal main1 = r1.getMain();
      CalriraReal main;

      if (main1 == null)
         return RealInterval.construct(start1, end1, context);

      // The main residue uses the caller's context and is not checked against the bounds.
      main = RealMath.mod(main1, r2, context);
 
      return RealInterval.construct(start1, main, end1, context);
   }


   /**
    * arcsin is increasing, so lower and upper endpoints map to lower and upper bounds with floor
    * and ceiling rounding.
    */
   public static Numeric arcsin(RealInterval r1, MathContext context) 
                                                  throws NumericException {
      CalriraReal main = r1.getMain();

      if (main == null)
         return RealInterval.constructMachine(RealMath.arcsin(r1.getLower(), NumericMath.MACHINE_ROUND_FLOOR), 
               RealMath.arcsin(r1.getUpper(), NumericMath.MACHINE_ROUND_CEILING), context);
	 
      return RealInterval.constructMachine(RealMath.arcsin(r1.getLower(), NumericMath.MACHINE_ROUND_FLOOR), 
            RealMath.arcsin(main, context), 
               RealMath.arcsin(r1.getUpper(), NumericMath.MACHINE_ROUND_CEILING), context);
   }


   /**
    * arccos is decreasing, so the endpoints swap and the upper endpoint gives the lower bound:
    * [0,1] gives [0, pi/2].
    */
   public static Numeric arccos(RealInterval r1, MathContext context) 
                                         throws NumericException {
      CalriraReal main = r1.getMain();

      if (main == null)
         return RealInterval.constructMachine(RealMath.arccos(r1.getUpper(), NumericMath.MACHINE_ROUND_FLOOR), 
               RealMath.arccos(r1.getLower(), NumericMath.MACHINE_ROUND_CEILING), context);
	 
      return RealInterval.constructMachine(RealMath.arccos(r1.getUpper(), NumericMath.MACHINE_ROUND_FLOOR), 
            RealMath.arccos(main, context), 
               RealMath.arccos(r1.getLower(), NumericMath.MACHINE_ROUND_CEILING), context);
   }


   /**
    * arctan is increasing on the whole line, so the endpoints map in order: [0,1] gives [0, about
    * 0.785].
    */
   public static Numeric arctan(RealInterval r1, MathContext context) 
                                         throws NumericException {

      CalriraReal main = r1.getMain();

      if (main == null)
         return RealInterval.constructMachine(RealMath.arctan(r1.getLower(), NumericMath.MACHINE_ROUND_FLOOR), 
               RealMath.arctan(r1.getUpper(), NumericMath.MACHINE_ROUND_CEILING), context);
	 
      return RealInterval.constructMachine(RealMath.arctan(r1.getLower(), NumericMath.MACHINE_ROUND_FLOOR), 
            RealMath.arctan(main, context), 
               RealMath.arctan(r1.getUpper(), NumericMath.MACHINE_ROUND_CEILING), context);
   }


   /**
    * Dispatches the two-argument arctan on which arguments are intervals; the first argument is
    * the one reported as x in error messages. Two reals, or any other pairing, throw
    * NotImplementedException.
    */
   public static Numeric arctan(Numeric a1, Numeric a2, MathContext context)
                                   throws NumericException {
      if (a1.isInterval()) {
         if (a2.isReal())
            return arctan((RealInterval) a1,(CalriraReal) a2, context);

         if (a2.isInterval())
            return arctan((RealInterval) a1,(RealInterval) a2, context);
      } else
         if (a1.isReal() && a2.isInterval())
            return arctan((CalriraReal) a1, (RealInterval) a2, context);
        
      // Otherwise... not implemented
      throw new NotImplementedException("RealIntervalMath: arctan[x,y] not yet implemented for this combination of arguments: " +
                                         a1 + ", " + a2, false);
   }


   /**
    * Picks bounds by the sign of the real second argument. Zero: the interval must not touch zero,
    * and a constant HALF_PI or NEGATIVE_HALF_PI is returned as a plain real rather than an
    * interval. Positive: bounds follow the endpoints in order. Negative: endpoints swap, except
    * that an interval straddling zero gets full-turn shifts on one bound.
    */
   public static Numeric arctan(RealInterval r1, CalriraReal r2, MathContext context)
                                                     throws NumericException {

      switch (r2.realSignum()) {
        case 0: // Domain error
           if (r1.getLower().realSignum() <= 0 &&
               r1.getUpper().realSignum() >= 0) 
               throw new NotImplementedException("RealIntervalMath:  arctan[x,y] passed x=" + r1 + ", y=" + r2 +
                                                 " which contains a discontinuity at x=0.", false);
           if (r1.getLower().realSignum() > 0)
              return HALF_PI;
           else
              return NEGATIVE_HALF_PI;

        case 1:
           CalriraReal main = r1.getMain();

           // These constructor calls take no context argument, unlike most construct calls in this
           // class.
           if (main == null)
              return RealInterval.construct(RealMath.arctan(r1.getLower(), r2, NumericMath.MACHINE_ROUND_FLOOR), 
                        RealMath.arctan(r1.getUpper(), r2, NumericMath.MACHINE_ROUND_CEILING));
	 
           return RealInterval.construct(RealMath.arctan(r1.getLower(), r2, NumericMath.MACHINE_ROUND_FLOOR), 
            RealMath.arctan(main, r2, context), 
               RealMath.arctan(r1.getUpper(), r2, NumericMath.MACHINE_ROUND_CEILING));

        case -1:
           // Is r1 anywhere near zero?
           CalriraReal main1    = r1.getMain();
           CalriraReal startMain = null;
           CalriraReal start, end;

           // If we're a negative value, how do we calculate an arctan?
           if (getBounds(r1) == CONTAINS_ZERO) {
              // comp compares |lower| with upper. start is arctan at the upper endpoint, pulled
              // down by 2pi when |lower| is larger; with equal magnitudes end is 2pi - start,
              // otherwise end is arctan at the lower endpoint, pushed up by 2pi when |lower| is
              // smaller.
              CalriraReal r1StartAbs = r1.getLower().negate(); 
              CalriraReal r1EndAbs = r1.getUpper();
              int comp = RealMath.compare(r1StartAbs, r1EndAbs, context);

              start = RealMath.arctan(r1EndAbs, r2, NumericMath.MACHINE_ROUND_FLOOR);
              if (comp > 0) 
                 start = RealMath.subtract(start, TWO_PI, NumericMath.MACHINE_ROUND_FLOOR);
                 
              if (comp == 0)    
                 end = RealMath.subtract(TWO_PI, start, NumericMath.MACHINE_ROUND_CEILING);
              else {
                 end = RealMath.arctan(r1.getLower(), r2, NumericMath.MACHINE_ROUND_CEILING);
                 if (comp == -1)
                    end = RealMath.add(end, TWO_PI, NumericMath.MACHINE_ROUND_CEILING);
              }

              if (main1 == null)
                 return RealInterval.construct(start, end, context);

              startMain = RealMath.arctan(main1, r2, context);
              if (comp <= 0) {
                 // r1StartAbs <= r1EndAbs, so we are decreasing in value until, at zero,
                 // we increase to r1EndAbs at the opposite end of the range...
                 if (RealMath.compare(startMain, start) < 0)
                    startMain = RealMath.add(startMain, TWO_PI, context);
              } else {
                 // r1EndAbs < r1StartAbs, so we are decreasing in value until, at zero,
                 // we decrease to r1EndAbs at the opposite end of the range...
                 if (RealMath.compare(startMain, end) > 0)
                    startMain = RealMath.subtract(startMain, TWO_PI, context);
              }
           } else {
              // When the interval lies on one side of zero, the endpoints are taken in reverse
              // order: the upper endpoint gives the lower bound.
              start = RealMath.arctan(r1.getUpper(), r2, NumericMath.MACHINE_ROUND_FLOOR);
              end = RealMath.arctan(r1.getLower(), r2, NumericMath.MACHINE_ROUND_CEILING);
      
              if (main1 == null) 
                 return RealInterval.construct(start, end);

              return RealInterval.construct(start, RealMath.arctan(main1, r2, context), end);
           }
   
           return RealInterval.construct(start, startMain, end, context);
                       
        default:
           throw new NotImplementedException("RealIntervalMath: arctan[x,y] not yet implemented for this combination of arguments: " +
                                         r1 + ", " + r2, true);
      }

   }


   /**
    * Picks bounds by the sign of the real first argument. Zero: the interval must not touch zero,
    * and the result is the plain real 0 for a positive interval or PI otherwise. Positive first
    * argument: the upper endpoint of r2 gives the lower bound and the lower endpoint the upper
    * bound. Negative: endpoints map in order. As in the other overload, these construct calls pass
    * no context.
    */
   public static Numeric arctan(CalriraReal r1, RealInterval r2, MathContext context)
                                                     throws NumericException {

      CalriraReal main = r2.getMain();

      switch (r1.realSignum()) {
        case 0: // Domain error
           if (r2.getLower().realSignum() <= 0 &&
               r2.getUpper().realSignum() >= 0) 
               throw new NotImplementedException("RealIntervalMath:  arctan[x,y] passed x=" + r1 + ", y=" + r2 +
                                                 " which contains a discontinuity at [0,0].", false);
           if (r2.getLower().realSignum() > 0)
              return CalriraInt.ZERO;
           else
              return PI;

        case 1:
           if (main == null)
           return RealInterval.construct(RealMath.arctan(r1, r2.getUpper(), NumericMath.MACHINE_ROUND_FLOOR), 
                    RealMath.arctan(r1, r2.getLower(), NumericMath.MACHINE_ROUND_CEILING));
	 
           return RealInterval.construct(RealMath.arctan(r1, r2.getUpper(), NumericMath.MACHINE_ROUND_FLOOR), 
              RealMath.arctan(r1, main, context), 
                 RealMath.arctan(r1, r2.getLower(), NumericMath.MACHINE_ROUND_CEILING));

        case -1:

           if (main == null)
           return RealInterval.construct(RealMath.arctan(r1, r2.getLower(), NumericMath.MACHINE_ROUND_FLOOR), 
                    RealMath.arctan(r1, r2.getUpper(), NumericMath.MACHINE_ROUND_CEILING));
	 
           return RealInterval.construct(RealMath.arctan(r1, r2.getLower(), NumericMath.MACHINE_ROUND_FLOOR), 
            RealMath.arctan(r1, main, context), 
               RealMath.arctan(r1, r2.getUpper(), NumericMath.MACHINE_ROUND_CEILING));

        default:
           throw new NotImplementedException("RealIntervalMath: arctan[x,y] not yet implemented for this combination of arguments: " +
                                         r1 + ", " + r2, true);
      }

   }


   /**
    * Rejects a pair where both intervals touch or contain zero. Otherwise each interval is
    * classified by getBounds, and each pairing chooses which corner of the rectangle r1 by r2
    * feeds the lower bound (start1, start2) and which feeds the upper bound (end1, end2), both
    * through RealMath.arctan with outward rounding. The main value is computed only when both
    * mains exist.
    */
   public static Numeric arctan(RealInterval r1, RealInterval r2, MathContext context)
                                                     throws NumericException {

      boolean r1C = containsZero(r1);
      boolean r2C = containsZero(r2);

      CalriraReal start = null;
      CalriraReal end = null;
      
      if (r1C && r2C)     
         throw new NotImplementedException("RealIntervalMath:  arctan[x,y] passed x=" + r1 + ", y=" + r2 +
                                                 " which contains a discontinuity at [0,0].", false);

      CalriraReal start1 = null;
      CalriraReal start2 = null;
      CalriraReal end1 = null;
      CalriraReal end2 = null;

      int bounds1 = getBounds(r1);
      int bounds2 = getBounds(r2);

      CalriraReal r1Start = r1.getLower();
      CalriraReal r1End   = r1.getUpper();

      CalriraReal r2Start = r2.getLower();
      CalriraReal r2End   = r2.getUpper();

      CalriraReal main1Val = r1.getMain();
      CalriraReal main2Val = r2.getMain();

      CalriraReal mainVal = null;
      
      if ((main1Val != null) && (main2Val != null)) 
         mainVal =  RealMath.arctan(main1Val, main2Val, context);    

      switch (bounds1) {
         case BELOW_ZERO:
            switch (bounds2) {
               case BELOW_ZERO:
                  start1 = r1End;  
                  start2 = r2Start;  
                  end1   = r1Start;  
                  end2   = r2End;  

                  start = RealMath.arctan(start1, start2, NumericMath.MACHINE_ROUND_FLOOR);
                  end   = RealMath.arctan(end1, end2, NumericMath.MACHINE_ROUND_CEILING);

                  // r1C can hold here only when r1's upper endpoint is exactly zero, which
                  // getBounds still files as BELOW_ZERO; the lower bound is then fixed at
                  // NEGATIVE_PI.
                  if (r1C)
                     start = NEGATIVE_PI;

                  break;

               case CONTAINS_ZERO:
                  start1 = r1End;  
                  start2 = r2Start;  
                  end1   = r1End;  
                  end2   = r2End;  

                  start = RealMath.arctan(start1, start2, NumericMath.MACHINE_ROUND_FLOOR);
                  end   = RealMath.arctan(end1, end2, NumericMath.MACHINE_ROUND_CEILING);
                  break;

               case ABOVE_ZERO:
                  start1 = r1Start;  
                  start2 = r2Start;  
                  end1   = r1End;  
                  end2   = r2End;  

                  start = RealMath.arctan(start1, start2, NumericMath.MACHINE_ROUND_FLOOR);
                  end   = RealMath.arctan(end1, end2, NumericMath.MACHINE_ROUND_CEILING);
                  break;
                  
            }
            break;
            
         case CONTAINS_ZERO:
            switch (bounds2) {
               case BELOW_ZERO:
                  start1 = r1End;  
                  start2 = r2End;  
                  end1   = r1Start;  
                  end2   = r2End;  

                  // Same full-turn handling as in arctan(interval, real) for a straddling first
                  // interval: comp compares |r1 lower| with r1 upper and decides whether start is
                  // pulled down or end pushed up by 2pi, or end is set to 2pi - start on a tie.
                  int comp = RealMath.compare(r1Start.negate(), r1End, context);

                  start = RealMath.arctan(start1, start2, NumericMath.MACHINE_ROUND_FLOOR);
                  if (comp > 0) 
                    start = RealMath.subtract(start, TWO_PI, NumericMath.MACHINE_ROUND_FLOOR);
                 
                  if (comp == 0)    
                    end = RealMath.subtract(TWO_PI, start, NumericMath.MACHINE_ROUND_CEILING);
                  else {
                    end = RealMath.arctan(end1, end2, NumericMath.MACHINE_ROUND_CEILING);
                    if (comp == -1)
                      end = RealMath.add(end, TWO_PI, NumericMath.MACHINE_ROUND_CEILING);
                  }

                  if (mainVal != null) {
                     if (comp <= 0) {
                       // r1StartAbs <= r1EndAbs, so we are decreasing in value until, at zero,
                       // we increase to r1EndAbs at the opposite end of the range...
                       if (RealMath.compare(mainVal, start) < 0)
                           mainVal = RealMath.add(mainVal, TWO_PI, context);
                     } else {
                        // r1EndAbs < r1StartAbs, so we are decreasing in value until, at zero,
                        // we decrease to r1EndAbs at the opposite end of the range...
                        if (RealMath.compare(mainVal, end) > 0)
                            mainVal = RealMath.subtract(mainVal, TWO_PI, context);
                     }                     
                  }
                  break;

               case CONTAINS_ZERO:
                  break;

               case ABOVE_ZERO:
                  start1 = r1Start;  
                  start2 = r2Start;  
                  end1   = r1End;  
                  end2   = r2Start;  

                  start = RealMath.arctan(start1, start2, NumericMath.MACHINE_ROUND_FLOOR);
                  end   = RealMath.arctan(end1, end2, NumericMath.MACHINE_ROUND_CEILING);
                  break;
                  
            }
            break;

         case ABOVE_ZERO:
            switch (bounds2) {
               case BELOW_ZERO:
                  start1 = r1End;  
                  start2 = r2End;  
                  end1   = r1Start;  
                  end2   = r2Start;  

                  start = RealMath.arctan(start1, start2, NumericMath.MACHINE_ROUND_FLOOR);
                  end   = RealMath.arctan(end1, end2, NumericMath.MACHINE_ROUND_CEILING);

                  // r1C holds here only when r1's lower endpoint is exactly zero, which getBounds
                  // files as ABOVE_ZERO; the upper bound is then fixed at PI.
                  if (r1C)
                     end   = PI;
                  break;

               case CONTAINS_ZERO:
                  start1 = r1Start;  
                  start2 = r2End;  
                  end1   = r1Start;  
                  end2   = r2Start;  

                  start = RealMath.arctan(start1, start2, NumericMath.MACHINE_ROUND_FLOOR);
                  end   = RealMath.arctan(end1, end2, NumericMath.MACHINE_ROUND_CEILING);
                  break;

               case ABOVE_ZERO:
                  start1 = r1Start;  
                  start2 = r2End;  
                  end1   = r1End;  
                  end2   = r2Start;  

                  start = RealMath.arctan(start1, start2, NumericMath.MACHINE_ROUND_FLOOR);
                  end   = RealMath.arctan(end1, end2, NumericMath.MACHINE_ROUND_CEILING);
                  break;
                  
            }
            break;

      }
       
      // Any pairing that leaves a bound unset, such as a classification of ERROR_CASE, ends in
      // this exception.
      if ((start == null) || (end == null))
         throw new NotImplementedException("RealIntervalMath:  arctan[x,y] not implemented correctly for x=" + 
                                                   r1 + ", y=" + r2, true);

      if (mainVal == null)
         return RealInterval.construct(start, end, context);

      return RealInterval.construct(start, mainVal, end, context);
   }


   /**
    * An interval argument is narrowed to the common part; a real is returned unchanged when it
    * lies inside r1, and otherwise an exception is thrown because no empty interval can be built.
    * Any other kind of Numeric also throws.
    */
   public static Numeric intersection(RealInterval r1, Numeric r2, MathContext context)
		       throws NotImplementedException, NumericException {

     if (r2.isInterval()) {
        r2 = intersection(r1, (RealInterval) r2, context);
     } else
        if (r2.isReal()) {
           if (! contains(r1, (CalriraReal) r2, context)) 
              throw new NotImplementedException("RealIntervalMath.intersection:  Interval " +
                                                r1 + " does not contain " + r2 + " but empty interval is not implemented.", false);
        } else 
           throw new NotImplementedException ("RealIntervalMath.intersection:  Interval " + 
                                                 r1 + " does not contain " + r2 + " but empty interval is not implemented.", false);

      return r2;
   }

   /**
    * Disjoint intervals throw; intervals that only touch give a single point, e.g. [1,2] and [2,5]
    * give [2,2]. The result is [max of lowers, min of uppers]. A main value is carried over only
    * when exactly one input has one, and it is dropped again if it falls outside the new bounds:
    * [1,5] with main 4 and [3,8] give [3,5] with main 4.
    */
   public static Numeric intersection(RealInterval r1, RealInterval r2, MathContext context)
		       throws NotImplementedException, NumericException {
      
      if ((RealMath.compare(r1.getUpper(), r2.getLower(), context) < 0) ||  
          (RealMath.compare(r2.getUpper(), r1.getLower(), context) < 0)) 
           throw new NotImplementedException("RealIntervalMath.intersection:  Interval " +
                                                r1 + " does not intersect interval " + r2 + " but empty interval is not implemented.", false);

      CalriraReal start;
      CalriraReal end;
      CalriraReal main = null;
      CalriraReal main1 = r1.getMain();
      CalriraReal main2 = r2.getMain();
      
      if ((main1 != null) && (main2 == null))
         main = main1;
      else if ((main2 != null) && (main1 == null))
         main = main2;

      start = RealMath.max(r1.getLower(), r2.getLower(), context);
      end = RealMath.min(r1.getUpper(), r2.getUpper(), context);

      if (main != null) {
         if (RealMath.compare(main, start, context) < 0) main = null;
         else if (RealMath.compare(main, end, context) > 0) main = null;
      }
      
      if (main == null)
         return RealInterval.construct(start, end, context);

      return RealInterval.construct(start, main, end, context);
   }


   /**
    * A real is merged by widening r1 to reach it: [1,2] with 5 gives [1,5]. Mains are not carried
    * into the result.
    */
   public static Numeric union(RealInterval r1, Numeric r2, MathContext context)
		       throws NotImplementedException, NumericException {
      
     if (r2.isInterval())
        return union(r1, (RealInterval) r2, context);
     else if (r2.isReal())
           return RealInterval.construct( RealMath.min(r1.getLower(), (CalriraReal) r2, context), 
                                          RealMath.max(r1.getUpper(), (CalriraReal) r2, context), context);
          else
           throw new NotImplementedException("RealIntervalMath.union:  Can not create union of " +
					    r1 + " and " + r2 + ".", false);
   }

   /**
    * Returns the hull from the smaller lower bound to the larger upper bound, which also covers
    * any gap: [1,2] and [4,5] give [1,5]. Main values are not kept.
    */
   public static Numeric union(RealInterval r1, RealInterval r2, MathContext context)
   throws NumericException {

      CalriraReal start;
      CalriraReal end;
      start = RealMath.min(r1.getLower(), r2.getLower(), context);
      end = RealMath.max(r1.getUpper(), r2.getUpper(), context);

      return RealInterval.construct(start, end, context);
   }


   /**
    * Inclusive on both ends, so [1,2] contains both 1 and 2.
    */
   public static boolean contains(RealInterval r1, CalriraReal a1, MathContext context) {
      return ((RealMath.compare(r1.getLower(), a1, context) <= 0) && (RealMath.compare(a1, r1.getUpper(), context) <= 0));
   }


   /**
    * For a real a1: if a1 is at or below the lower bound it is the minimum everywhere and is
    * returned as a real; if it is inside, the result is [lower, a1]; if it is at or above the
    * upper bound, r1 is returned unchanged. With [1,5]: 0 gives 0, 3 gives [1,3], 7 gives [1,5]. A
    * non-real, non-interval argument throws NotRealException.
    */
   public static Numeric min(RealInterval r1, Numeric a1, MathContext context)
          throws NumericException {

     if (!a1.isInterval()) {

        if (!a1.isReal())
           throw new NotRealException("RealIntervalMath.min: Argument was not real: " + a1);

        if (RealMath.compare(r1.getUpper(), (CalriraReal) a1, context) > 0) {
           if (RealMath.compare((CalriraReal) a1, r1.getLower(), context) <= 0)
              return a1;

           return RealInterval.construct(r1.getLower(), (CalriraReal) a1, context);
        } else
           return r1;

     }
     
     return min(r1, (RealInterval) a1, context);
   }

   // Returns the interval formed by the smaller lower bound and the smaller upper bound.
   public static Numeric min(RealInterval r1, RealInterval r2, MathContext context)
               throws NotImplementedException, NumericException {

      // The pointwise minimum of two intervals ranges from the smaller lower bound to the smaller
      // upper bound: [1,5] and [2,3] give [1,3].
      CalriraReal start = RealMath.min(r1.getLower(), r2.getLower(), context);
      CalriraReal end = RealMath.min(r1.getUpper(), r2.getUpper(), context);

      return RealInterval.construct(start, end, context);
   }

   public static Numeric max(RealInterval r1, RealInterval r2, MathContext context)
               throws NotImplementedException, NumericException {

      // Dually, [1,5] and [2,3] give [2,5] for the maximum.
      CalriraReal start = RealMath.max(r1.getLower(), r2.getLower(), context);
      CalriraReal end = RealMath.max(r1.getUpper(), r2.getUpper(), context);

      return RealInterval.construct(start, end, context);
   }


   /**
    * Mirror of min for a real: with [1,5], 7 is returned as the real 7, 3 gives [3,5], and 0
    * leaves [1,5] unchanged. A non-real, non-interval argument throws NotRealException.
    */
   public static Numeric max(RealInterval r1, Numeric a1, MathContext context)
			           throws NumericException {

     if (!a1.isInterval()) {

        if (!a1.isReal())
           throw new NotRealException("RealIntervalMath.max: Argument was not real: " + a1);

        if (RealMath.compare(r1.getLower(), (CalriraReal) a1, context) < 0) {
           if (RealMath.compare((CalriraReal) a1, r1.getUpper(), context) >= 0)
              return a1;
           return RealInterval.construct((CalriraReal) a1, r1.getUpper(), context);
        } else
           return r1;
     }
     
     return max(r1, (RealInterval) a1, context);
   }


   /**
    * Accepts the limits in either order, swapping them so minimum is the smaller. Each endpoint is
    * then moved into [minimum, maximum]: [0,10] clamped to 2 and 5 gets start 2 and end 5, and
    * [7,9] collapses onto 5 at both ends.
    */
   public static Numeric clamp(RealInterval r1, CalriraReal minArg, CalriraReal maxArg, MathContext context)
                                                                                   throws NumericException {
     CalriraReal maximum;
     CalriraReal minimum;

     if (RealMath.compare(minArg, maxArg) > 0) {
        maximum = minArg;
        minimum = maxArg;
     } else {
        maximum = maxArg;
        minimum = minArg;
     }

     CalriraReal start = r1.getLower();
     CalriraReal end = r1.getUpper();
     CalriraReal main = r1.getMain();
     
     if (RealMath.compare(start, minimum) < 0)
        start = minimum;
     if (RealMath.compare(start, maximum) > 0)
        start = maximum;

     if (RealMath.compare(end, minimum) < 0)
        end = minimum;
     if (RealMath.compare(end, maximum) > 0)
        end = maximum;

     if (main != null) {

        if (RealMath.compare(main, minimum) >= 0)
           minimum = main;

        if (RealMath.compare(minimum, maximum) <= 0)
           maximum = minimum;
     } else 
        maximum = main;
       
     return RealInterval.construct(start, maximum, end, context);
   }
   
   
   /**
    * Interval arguments are not supported; this always throws.
    */
   public static Numeric sinc(RealInterval r1, MathContext context)
                                         throws NumericException {
        throw new NotImplementedException("sinc not implemented for interval arguments.", false);
   }



}
