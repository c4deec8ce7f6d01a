package calrira.units;

import calrira.errors.ConformanceException;
import calrira.errors.NotAnIntegerException;
import calrira.numeric.CalriraInt;
import calrira.numeric.CalriraInteger;
import calrira.numeric.CalriraRational;
import calrira.numeric.Numeric;

/**
*  This class contains static methods which approximately correspond to
*  the "basic" arithmetic operations (at least, the ones that
*  eventually make sense) for <code>DimensionList</code> objects.
*/
public class DimensionListMath {

   /**
    *  Multiply the two arguments representing dimensions, which should
    *  be <b>added</b> to calculate the product.  The arguments should
    *  be simplified dimension lists from a <code>DimensionManager</code>.
    *  The result of the operation is:
    *
    *  <pre>
    *     <i>result<sub>i</sub></i> = <i>left<sub>i</sub></i> + <i>right<sub>i</sub></i> 
    *  </pre>
    *
    *   @param left the left operand for the multiply operation.
    *   @param right the right operand for the multiply operation.
    *   @return the resulting <code>DimensionList</code> from the operation.
    *           If the resulting dimensions are simplifed a different
    *           object may be returned.
    */
   public static DimensionList multiply(DimensionList left, DimensionList right)
    {
      // A negative highest index means the list holds no exponents, so this test is the
      // dimensionless check used throughout this class.
      int highestL = left.getHighestIndex();
      if (highestL >= 0)   // if we're NOT possibly dimensionless
      {
         int highestR = right.getHighestIndex();

         // The left object itself is returned, not a copy, so callers may get back one of their
         // own operands.
         if (highestR < 0)       // Right is dimensionless
            return left;
         else if (left.hasFractionalExponents() ||
                  right.hasFractionalExponents())
            return multiplyFractional(left, right);
         else
         {
            // Otherwise, we actually do the multiplication on a per-dimension
            // basis by adding the exponents.
            int highest = Math.max(highestL, highestR);

            BasicDimensionList result = null;

            // Loop in reverse order so we fill in the vector correctly the first
            // time instead of resizing one or more times.
            for (int i = highest; i >= 0; i--)
            {
               // Matching dimensions cancel here. For example, m^2 times m^-2 gives 0 at the
               // length index, and that index gets no entry.
               int thisIndex = left.getExponentNumeratorByIndex(i) + right.getExponentNumeratorByIndex(i);

               // Zero exponents are skipped. If every dimension cancels, the result stays null and
               // the shared dimensionless singleton is returned.
               if (thisIndex != 0)
               {
                  if (result == null)
                     result = new BasicDimensionList(i);

                  result.setIndexAt(i, thisIndex);
               }
            }

            // If we made a resulting BasicDimensionList, return it.  Otherwise, return
            // the dimensionless list.
            return (result != null) ? result : DimensionlessList.INSTANCE;
         }
      }
      else  // else left is dimensionless
         return right;
   }

   /**
    * This path is used when either operand has fractional exponents. Exponents are added as
    * fractions and reduced, so a result whose exponents all come out whole is returned as a
    * BasicDimensionList.
    */
   private static DimensionList multiplyFractional(DimensionList left,
                                                      DimensionList right) {
      int highest = Math.max(left.getHighestIndex(), right.getHighestIndex());

      int[] numerators = null;
      int[] denominators = null;

      // Loop in reverse order so we fill in the vector correctly the first
      // time instead of resizing one or more times.
      for (int i = highest; i >= 0; i--) {
         int thisNum, thisDenom;
         
         int lDenom = left.getExponentDenominatorByIndex(i);
         int rDenom = right.getExponentDenominatorByIndex(i);
         
         // When both denominators are 1 this is plain integer addition, and no GCD is needed.
         if (lDenom == 1 && rDenom == 1) {
            thisNum = left.getExponentNumeratorByIndex(i) +
                                      right.getExponentNumeratorByIndex(i);
            thisDenom = 1;
         } else {
            // Compute the numerator so we get a common denominator
            // for the two operands.
            int lNum = left.getExponentNumeratorByIndex(i);
            int rNum = right.getExponentNumeratorByIndex(i);

            // This cross-multiplies onto the common denominator lDenom*rDenom. For example, 1/2 +
            // 1/3 gives 3 + 2 = 5 over 6.
            int sum = lNum * rDenom + rNum * lDenom;
            
            // Compute the common denominator
            thisDenom = lDenom * rDenom;

            // Reduce by the GCD of the numerator and denominator
            thisNum = sum;            
            // Reducing here keeps exponents in lowest terms, which equals() depends on. For
            // example, 1/2 + 1/2 gives 4/4, which reduces to 1/1 and needs no denominator entry.
            int gcd = CalriraInteger.gcd(thisNum, thisDenom);
            thisNum = thisNum / gcd;
            thisDenom = thisDenom / gcd;
         }

         // A zero numerator leaves the slot at its default 0, so cancelled dimensions stay empty.
         if (thisNum != 0) {
            if (numerators == null) {
               // The array is sized at the highest non-zero index, which is the first one found
               // because the loop runs downward.
               numerators = new int[i+1];
            }
             
            numerators[i] = thisNum;
             
            // The denominators array is created only for the first non-1 denominator found. Higher
            // indices fall outside it and read back as 1 from FractionalDimensionList.
            if (thisDenom != 1) {
               if (denominators == null) {
                  denominators = new int[i+1];
                   
                  // Later iterations write only denominators other than 1. Without this preset,
                  // whole-number exponents at lower indices would read a denominator of 0.
                  for (int j=0; j<i; j++)   // Initialize lower denominators
                     denominators[j] = 1;   // to 1.
               }
                  
               denominators[i] = thisDenom;
            }
         }
      }
   
      // If every dimension cancelled, the result is dimensionless. If no denominator other than 1
      // survived, the result is returned as a non-fractional list.
      if (numerators == null)
         return DimensionlessList.INSTANCE;
      else if (denominators == null)
         return new BasicDimensionList(numerators);
      else
         return new FractionalDimensionList(numerators, denominators);
   }

   /**
    *  Divide the first operand by the second.  The arguments should
    *  be simplified dimension lists from a <code>DimensionManager</code>.
    *  The result of the operation is:
    *
    *  <pre>
    *     <i>result<sub>i</sub></i> = <i>left<sub>i</sub></i> - <i>right<sub>i</sub></i> 
    *  </pre>
    *
    *   @param left the left operand for the divide operation.
    *   @param right the right operand for the divide operation.
    *   @return the resulting <code>DimensionList</code> from the operation.
    *           If the resulting dimensions are simplifed a different
    *           object may be returned.
    */
   public static DimensionList divide(DimensionList left, DimensionList right)
   {
      // Dividing a list by the very same object is always dimensionless, so the per-index work is
      // skipped.
      if (left == right)
         return DimensionlessList.INSTANCE;

      // When the right operand is dimensionless, the left object is returned unchanged.
      int highestR = right.getHighestIndex();

      if (highestR >= 0)   // if we're NOT possibly dimensionless
      {
         int highestL = left.getHighestIndex();

         if (highestL < 0)    // if the left operand is dimensionless
         {                    // then we're raising to the power -1.
            // 1/x negates every exponent. Fractional exponents go through power(dimension, -1, 1).
            return power(right, -1);
         }
         else if (left.hasFractionalExponents() ||
                  right.hasFractionalExponents()) {
            return divideFractional(left, right);
         } else {
            // Otherwise, we actually do the division on a per-dimension
            // basis by subtracting the exponents.
            int highest = Math.max(highestL, highestR);

            BasicDimensionList result = null;

            // Loop in reverse order so we fill in the vector correctly the first
            // time instead of resizing one or more times.
            for (int i = highest; i >= 0; i--)
            {
               // Exponents are subtracted per dimension. For example, m s^-1 divided by s gives m
               // s^-2.
               int thisIndex = left.getExponentNumeratorByIndex(i) - right.getExponentNumeratorByIndex(i);

               // Zero results are left out, so dividing like by like ends with the dimensionless
               // singleton.
               if (thisIndex != 0)
               {
                  if (result == null)
                     result = new BasicDimensionList(i);

                  result.setIndexAt(i, thisIndex);
               }
            }

            // If we made a resulting BasicDimensionList, return it.  Otherwise, return
            // the dimensionless list.
            return (result != null) ? result : DimensionlessList.INSTANCE;
         }
      }
      else  // else right is dimensionless
         return left;
   }

   private static DimensionList divideFractional(DimensionList left,
                                                     DimensionList right) {
      int highestL = left.getHighestIndex();

      if (highestL >= 0)   // if we're NOT possibly dimensionless
      {
         int highestR = right.getHighestIndex();

         if (highestR < 0)    // if the right operand is dimensionless
         {                    // then we're dividing by 1 and have no change
            return left;
         }

         int highest = Math.max(highestL, highestR);

         int[] numerators = null;
         int[] denominators = null;

         // Loop in reverse order so we fill in the vector correctly the first
         // time instead of resizing one or more times.
         for (int i = highest; i >= 0; i--) {
            int thisNum, thisDenom;

             
            int lNum = left.getExponentNumeratorByIndex(i);
            int rNum = right.getExponentNumeratorByIndex(i);
            int lDenom = left.getExponentDenominatorByIndex(i);
            int rDenom = right.getExponentDenominatorByIndex(i);
    
            if (lDenom == 1 && rDenom == 1) {
               thisNum = left.getExponentNumeratorByIndex(i) -
                                               right.getExponentNumeratorByIndex(i);
               thisDenom = 1;
            } else {
                // Compute the numerator so we get a common denominator
                // for the two operands.
                int sum = lNum * rDenom - rNum * lDenom;
             
                // Compute the common denominator
                thisDenom = lDenom * rDenom;

                // Reduce by the GCD of the numerator and denominator
                thisNum = sum;            
                // Results are kept in lowest terms so that equals() and compare() see one form per
                // exponent.
                int gcd = CalriraInteger.gcd(thisNum, thisDenom);
                thisNum = thisNum / gcd;
                thisDenom = thisDenom / gcd;
            }

            if (thisNum != 0) {
               if (numerators == null) {
                  numerators = new int[i+1];
               }
             
               numerators[i] = thisNum;
             
               if (thisDenom != 1) {
                  if (denominators == null) {
                     denominators = new int[i+1];
                   
                     // Lower denominators are preset to 1 so that whole-number exponents below
                     // this index don't read as denominator 0.
                     for (int j=0; j<i; j++)   // Initialize lower denominators
                        denominators[j] = 1;   // to 1.
                  }
                  
                  denominators[i] = thisDenom;
               }
            }
         }
      
         // A result with no exponents becomes the singleton, and a result with no fractional
         // exponents becomes a BasicDimensionList.
         if (numerators == null)
            return DimensionlessList.INSTANCE;
         else if (denominators == null)
            return new BasicDimensionList(numerators);
         else
            return new FractionalDimensionList(numerators, denominators);
      }
      else  // else left is dimensionless
         return right;
   }
       


   /**
    *  Raise the first operand to the power of the second.  The reason that
    *  the operands might be reversed from the standard is that usually
    *  the first operand comes off of the DimensionList stack but the
    *  exponent is typically an integer from the operand stack.
    *
    *  <pre>
    *     <i>result<sub>i</sub></i> = <b>exponent</b> * <i>dimension<sub>i</sub></i>
    *  </pre>
    *
    *   @param dimension the dimension to raise to a power
    *   @param exponent the integer exponent that we're raising this
    *          dimension to.
    *   @return the resulting <code>DimensionList</code> from the operation.
    *           If the resulting dimensions are simplifed a different
    *           object may be returned.
    */
   public static DimensionList power(DimensionList dimension, int exponent) {
   
      // The same object is returned, not a copy.
      if (exponent == 1)   // Raising to the power 1.  Optimization.
         return dimension;
      else if (exponent == 0)
         return DimensionlessList.INSTANCE;
      else if (dimension.hasFractionalExponents()) {
         // Fractional exponents are handled as a rational power with denominator 1, so the
         // reduction logic lives in one place.
         return power(dimension, exponent, 1);
      } else {
         BasicDimensionList result = null;
      
         int highest = dimension.getHighestIndex();
         if (highest >= 0) {

            // Loop in reverse order so we fill in the vector correctly the first
            // time instead of resizing one or more times.
            for (int i = highest; i >= 0; i--) {
               int thisIndex = dimension.getExponentNumeratorByIndex(i);

               if (thisIndex != 0) {
                  if (result == null)
                     result = new BasicDimensionList(i);

                  // Every exponent is scaled. For example, (m^2 s^-1)^3 gives m^6 s^-3.
                  result.setIndexAt(i, thisIndex * exponent);
               }
            }

            // If we made a resulting BasicDimensionList, return it.  Otherwise, return
            // the dimensionless list.
            return (result != null) ? result : DimensionlessList.INSTANCE;
         } else {
            // The operand is dimensionless, so we're just returning
            // a dimensionless list in response to a "power" operation.
            return dimension;
         }
      }
   }


   /**
    *  Raises a DimensionList to a power other than a basic integer.
    */
   public static DimensionList power(DimensionList dimension, Numeric exponent) throws ConformanceException {
      int highest = dimension.getHighestIndex();
      // A dimensionless list is returned as is for any exponent, including non-rational ones, so
      // no exception is raised in that case.
      if (highest >= 0)   // We're possibly not dimensionless
      {
         if (exponent.isInt()) {
            return power(dimension, ((CalriraInt)exponent).getInt());
         } else if (exponent.isRational()) {
            try {
               // getInt() throws NotAnIntegerException when a part does not fit an int. That
               // exception is rethrown as a ConformanceException.
               return power(dimension, ((CalriraRational)exponent).getNumerator().getInt(),
                                              ((CalriraRational)exponent).getDenominator().getInt());
            } catch (NotAnIntegerException nai) {
               throw new ConformanceException("Numerator or denominator was not a reasonably-sized integer when raising to power " + exponent, dimension);
            }
         }

         // This line is reached for any exponent that is neither an integer nor a rational, such
         // as a floating-point value.
         throw new ConformanceException("Could not raise units to power " + exponent + ".  Only integers and rational numbers are allowed in exponents of units.", dimension);
      }

      // If we're dimensionless, just return the dimension list
      return dimension;
   }

   /**
    *  Raising dimension to a fractional power numerator/denominator
    */
   public static DimensionList power(DimensionList dimension, int numerator, int denominator) {
      int[] numerators = null;
      int[] denominators = null;
   
      int highest = dimension.getHighestIndex();
      if (highest >= 0) {
      
         // Loop in reverse order so we fill in the vector correctly the first
         // time instead of resizing one or more times.
         for (int i = highest; i >= 0; i--) {
            int thisNum = dimension.getExponentNumeratorByIndex(i);
            
            if (thisNum != 0) {
               thisNum = thisNum * numerator;
               
               if (numerators == null) {
                  numerators = new int[i+1];
               }
               
               // The two fractions are multiplied. For example, (m^(1/2))^(2/3) gives 2/6, which
               // reduces to 1/3, and (m^2)^(1/2) gives 2/2, which reduces to a whole exponent of
               // 1.
               int thisDenom = dimension.getExponentDenominatorByIndex(i) * denominator;
               if (thisDenom != 1) {
                  // Reduce by the GCD of the numerator and denominator
                  int gcd = CalriraInteger.gcd(thisNum, thisDenom);
                  thisNum = thisNum / gcd;
                  thisDenom = thisDenom / gcd;
                  
                  // A denominator that reduces to 1 is not stored, so whole results stay out of
                  // the denominators array.
                  if (thisDenom != 1) {
                     if (denominators == null) {
                        denominators = new int[i+1];
                        
                        // Lower denominators start at 1 so that whole-number exponents below this
                        // index don't read as 0.
                        for (int j=0; j<i; j++)    // Initialize lower denominators
                           denominators[j] = 1;    // to 1.
                     }
                     
                     denominators[i] = thisDenom;
                  }
               }
               
               numerators[i] = thisNum;
            }
         }
         
         if (numerators == null)
            return DimensionlessList.INSTANCE;
         else if (denominators == null)
            return new BasicDimensionList(numerators);
         else
            return new FractionalDimensionList(numerators, denominators);
      } else {
         // The operand is dimensionless, so we're just returning
         // a dimensionless list in response to a "power" operation.
         return dimension;
      }
   }
   
   
       
   /**
    *  Return if the two dimension lists represent the same dimension
    */
   public static boolean equals(DimensionList a, DimensionList b)
   {
      if (a == b) {
         return true;
      }

      // Compare every exponent up to the highest index of either list.
      
      int highest = Math.max(a.getHighestIndex(), b.getHighestIndex());
      
      // Denominators are compared only when one side is fractional. Integer lists always report 1.
      if (a.hasFractionalExponents() || b.hasFractionalExponents()) {
         // The loop runs to the larger highest index. Past a list's end, exponents read as 0 and
         // denominators as 1.
         for (int i=0; i<=highest; i++) {
            if (a.getExponentNumeratorByIndex(i) != b.getExponentNumeratorByIndex(i))
               return false;

            // Raw parts are compared, so this relies on reduced exponents. A stored 2/4 would not
            // equal 1/2.
            if (a.getExponentDenominatorByIndex(i) != b.getExponentDenominatorByIndex(i))
               return false;
         }
      } else {
         for (int i=0; i<=highest; i++)
            if (a.getExponentNumeratorByIndex(i) != b.getExponentNumeratorByIndex(i))
               return false;
      }

      return true;   // We match
   }
   
       
       
   /**
    *  Return a unique string representation of the dimension list.
    *  The string representation contains just the names of the
    *  fundamental dimensions and exponents, separated by spaces.
    */
   public static String toDimensionString(DimensionList a, DimensionManager mgr) {
      int highest = a.getHighestIndex();
      StringBuffer sb = new StringBuffer();
      

      for (int i=0; i<=highest; i++) {
         int thisIndex = a.getExponentNumeratorByIndex(i);

         // Zero exponents are omitted, so a dimensionless list gives an empty string.
         if (thisIndex != 0) {
            int thisDenom = a.getExponentDenominatorByIndex(i);
            Dimension dim = mgr.getDimensionByIndex(i);

            // An index with no registered Dimension is skipped silently.
            if (dim != null) {
               if (sb.length() > 0) {
                  sb.append(" ");
               }
               sb.append(dim.getName());
               // An exponent of 1 is written bare, whole exponents as "^n", and fractions as
               // "^(n/d)". For example, a list with length 1/2 and time -2 prints as "length^(1/2)
               // time^-2" when those are the names.
               if (thisIndex != 1 || thisDenom != 1) {
                  if (thisDenom != 1) {
                     sb.append("^(" + thisIndex + "/" + thisDenom + ")");
                  } else {
                     sb.append("^" + thisIndex);
                  }
               }
            }
         }
      }
      
      return new String(sb);
   }
   
       
       
   /**
    *  Return a unique string representation of the dimension list.
    *  The string representation contains just the names of the fundamental
    *  units and exponents, separated by spaces.
    */
   public static String toString(DimensionList a, DimensionManager mgr) {
      int highest = a.getHighestIndex();
      StringBuffer sb = new StringBuffer();
      

      for (int i=0; i<=highest; i++) {
         int thisIndex = a.getExponentNumeratorByIndex(i);

         if (thisIndex != 0) {
            Dimension dim = mgr.getDimensionByIndex(i);

            if (dim != null) {
               if (sb.length() > 0) {
                  sb.append(" ");
               }
               // This is the same format as toDimensionString, but with the fundamental unit name
               // instead of the dimension name.
               sb.append(dim.getFundamentalUnitName());
               int thisDenom = a.getExponentDenominatorByIndex(i);
               if (thisIndex != 1 || thisDenom != 1) {
                  if (thisDenom != 1)
                     sb.append("^(" + thisIndex + "/" + thisDenom + ")");
                  else
                     sb.append("^" + thisIndex);
               }
            }
         }
      }
      
      return new String(sb);
   }
   
       
       
   /**
    *  Compare two DimensionLists.  Returns -1 if the first is "less than" the
    *  second, 0 if "equal", and +1 if "greater than".  "Less Than" is defined
    *  in this context by a simple lexical ordering where we find the lowest
    *  index where we differ and choose the one with the lowest exponent.
    *
    *  This is not really intended to define useful units orderings where, by
    *  example, length would be compared to time; rather, it's for use in
    *  hash tables, binary trees, or other datastructures.
    */
   public static int compare(DimensionList a, DimensionList b) {
      int result = 0;
      
      // For the purposes of this routine, just take the higher of the two highest
      // indices, and loop to that index.  We don't really care if one has a
      // zero exponent where the other has a non-zero exponent -- they're still
      // different dimension lists.
      int highest = Math.max(a.getHighestIndex(), b.getHighestIndex());

      // Now find the one with the lesser exponent at the first index which they
      // differ.
      for (int i=0; i<=highest; i++) {
         int aNum = a.getExponentNumeratorByIndex(i);
         int bNum = b.getExponentNumeratorByIndex(i);
         int aDenom = a.getExponentDenominatorByIndex(i);
         // Fractions are compared by cross-multiplying, with no division. For example, 1/2 against
         // 1/3 gives 3 against 2, so a sorts higher. The ordering holds only while denominators
         // are positive.
         int aConvNum = aNum * b.getExponentDenominatorByIndex(i);
         int bConvNum = bNum * aDenom;

         if (aConvNum < bConvNum) {
            result = -1;
            break;
         } else if (aConvNum > bConvNum) {
            result = 1;
            break;
         }
      }
      
      // If the exponents match up, result is still 0, which indicates equality
      return result;
   }
   
   /**
    *  Returns if the DimensionList is dimensionless.  This will return true
    *  for all dimensionless units, as well as for explicit "exponentless" units.
    */
   public static boolean isDimensionless(DimensionList units) {
      // Any list whose exponents are all 0 matches the singleton, not only the singleton itself.
      return equals(units, DimensionlessList.INSTANCE);
   }

   /**
    *  Returns a integer index representing the only dimension this units
    *  object has; if the object is really dimensionless or has too many
    *  base dimensions in it, this returns -1.
    *
    *  The object *must* be normalized for this operation to work correctly.
    */
   public static int getUniqueDimension(DimensionList units) {
      int result = -1;
      
      int highest = units.getHighestIndex();
      
      // Only whether an exponent is non-zero matters, not its value. For example, m^2 gives the
      // length index, while m s gives -1.
      for (int i=0; i<=highest; i++) {
         if (units.getExponentNumeratorByIndex(i) != 0)
            if (result < 0)
               result = i;
            else
               return -1;   // We have more than one unique dimension
      }
      
      // A dimensionless list never enters the loop and gives -1.
      return result;      
   }

    /**
     *  Return the numerator of this unit.  Return it as the base units
     *  the unit is built from with non-negative exponents.
     * @return the numerator of this unit.
     */
    public static DimensionList numerator(DimensionList units) {
        // Only non-negative exponents are kept. For example, m s^-2 gives m.
        if (!isDimensionless(units)) {
            if (units.hasFractionalExponents()) {
                int numerators[] = null;
                int denominators[] = null;

                boolean hasDenominator = false;

                int highest = units.getHighestIndex();
                for (int i=highest; i>=0; i--) {
                    int thisIndex = units.getExponentNumeratorByIndex(i);
                    if (thisIndex != 0) {
                        if (numerators == null) {
                            numerators = new int[i+1];
                            denominators = new int[i+1];
                            for (int j=0; j<=i; j++)   // Initialize denominators
                                denominators[j] = 1;   // to 1.
                        }

                        if (thisIndex > 0) {
                            numerators[i] = thisIndex;
                        } else {
                            // Negative exponents become 0 here. If every exponent is negative, the
                            // result holds only zeros, which equals() still treats as
                            // dimensionless.
                            numerators[i] = 0;
                        }

                        thisIndex = (numerators[i] != 0) ? units.getExponentDenominatorByIndex(i) : 1;
                        if (thisIndex != 1) {
                            hasDenominator = true;
                        }

                        // Denominators are copied only for kept exponents. Zeroed slots keep a
                        // denominator of 1.
                        denominators[i] = thisIndex;
                    }
                }

                if (numerators == null) {
                    return DimensionlessList.INSTANCE;
                } else if (hasDenominator) {
                    return new FractionalDimensionList(numerators, denominators);
                } else {
                    return new BasicDimensionList(numerators);
                }
            } else {
                int numerators[] = null;

                int highest = units.getHighestIndex();
                for (int i=highest; i>=0; i--) {
                    int thisIndex = units.getExponentNumeratorByIndex(i);
                    if (thisIndex != 0) {
                        if (numerators == null) {
                            numerators = new int[i+1];
                        }

                        if (thisIndex > 0) {
                            numerators[i] = thisIndex;
                        } else {
                            numerators[i] = 0;
                        }
                    }
                }

                if (numerators == null) {
                    return DimensionlessList.INSTANCE;
                } else {
                    return new BasicDimensionList(numerators);
                }
            }
        } else {
            return units;
        }
    }


    /**
     *  Return the denominator of this unit.
     * @return the denominator of this unit.
     */
    public static DimensionList denominator(DimensionList units) {
        // Negative exponents are kept with their sign flipped. For example, m s^-2 gives s^2.
        if (!isDimensionless(units)) {
            if (units.hasFractionalExponents()) {
                int numerators[] = null;
                int denominators[] = null;

                boolean hasDenominator = false;
                
                int highest = units.getHighestIndex();
                for (int i=highest; i>=0; i--) {
                    int thisIndex = units.getExponentNumeratorByIndex(i);
                    if (thisIndex != 0) {
                        if (numerators == null) {
                            numerators = new int[i+1];
                            denominators = new int[i+1];
                            for (int j=0; j<=i; j++)   // Initialize denominators
                                denominators[j] = 1;   // to 1.
                        }

                        if (thisIndex < 0) {
                            // The exponent is negated so that the denominator part has positive
                            // exponents.
                            numerators[i] = -thisIndex;
                        } else {
                            numerators[i] = 0;
                        }

                        thisIndex = (numerators[i] != 0) ? units.getExponentDenominatorByIndex(i) : 1;
                        if (thisIndex != 1)
                            hasDenominator = true;
                        
                        denominators[i] = thisIndex;
                    }
                }

                if (numerators == null) {
                    return DimensionlessList.INSTANCE;
                } else if (hasDenominator) {
                    return new FractionalDimensionList(numerators, denominators);
                } else {
                    return new BasicDimensionList(numerators);
                }
            } else {
                int numerators[] = null;

                int highest = units.getHighestIndex();
                for (int i=highest; i>=0; i--) {
                    int thisIndex = units.getExponentNumeratorByIndex(i);
                    if (thisIndex != 0) {
                        if (numerators == null) {
                            numerators = new int[i+1];
                        }

                        if (thisIndex < 0) {
                            numerators[i] = -thisIndex;
                        } else {
                            numerators[i] = 0;
                        }
                    }
                }

                if (numerators == null) {
                    return DimensionlessList.INSTANCE;
                } else {
                    return new BasicDimensionList(numerators);
                }
            }
        } else {
            return units;
        }
    }

}
