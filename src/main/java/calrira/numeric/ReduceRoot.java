package calrira.numeric;

import calrira.errors.ConformanceException;
import calrira.errors.NotAnIntegerException;
import calrira.expr.DimensionlessUnitExpression;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.InvalidChildException;
import calrira.expr.MultiplyExpression;
import calrira.expr.PowerExpression;
import calrira.expr.UnitExpression;
import calrira.function.SymbolOrderer;

import java.math.BigInteger;

/**
 * Utility class that extracts perfect powers of small primes from an
 * integer raised to a rational power, and combines powers that share a
 * common exponent.
 */
public class ReduceRoot
{
   /**
    * Only these primes are tried. A factor above 37 stays in the remainder even when it occurs to
    * the e-th power.
    */
   private static final int[] FACTORS_TO_TEST_INT = { 2, 3, 5, 7, 11, 13, 17, 19, 23, 29, 31, 37 };
   private static BigInteger[] FACTORS_TO_TEST_BIG;

   static
   {
      int len = FACTORS_TO_TEST_INT.length;
      // FACTORS_TO_TEST_BIG holds the same primes as FACTORS_TO_TEST_INT, in the same order.
      FACTORS_TO_TEST_BIG = new BigInteger[len];
      for (int i=0; i<len; i++)
         FACTORS_TO_TEST_BIG[i] = BigInteger.valueOf(FACTORS_TO_TEST_INT[i]);
   }

   /**
    * Reduces integer^rational by extracting perfect powers of small primes.
    * Returns null if the values do not fit in an int or nothing could be
    * extracted.
    */
   public static Expression reduce(CalriraInteger integer, CalriraRational rational, Environment env)
      throws InvalidChildException, NumericException, ConformanceException
   {
      Expression ret = null;

      try
      {
         // If any of the three values does not fit in an int, the exception below leaves ret null.
         int num = integer.getInt();
         int n = rational.getNumerator().getInt();
         int e = rational.getDenominator().getInt();
         ret = reduce(num, n, e, rational, env);
      }
      catch (NotAnIntegerException e) { /*nop*/ }

      return ret;
   }

   /**
    * Reduces num^(n/e) by extracting factors of small primes that occur
    * to the e-th power in num.
    *
    * @param num The number to perform this extraction on.
    * @param n The numerator of the exponent.
    * @param e The denominator of the exponent.
    * @param origRational The exponent n/e.
    * @return The reduced expression, or null if nothing could be extracted.
    */
   public static Expression reduce(int num, int n, int e, CalriraRational origRational, Environment env)
      throws InvalidChildException, NumericException, ConformanceException
   {
      Expression ret = null;

      int tests = FACTORS_TO_TEST_INT.length;


      // One to any power is one.
      if (num == 1)
      {
         ret = DimensionlessUnitExpression.ONE;
      }
      else if (num == 0 && n > 0)
      {
         // Zero to a positive power is zero. Zero with n ≤ 0, or a negative num, never enters the
         // factor loop and gives null.
         ret = DimensionlessUnitExpression.ZERO;
      }
      else
      {
         // Example: num 72 with e 2. Dividing out 2² leaves 18 and product 2. Dividing out 3²
         // leaves 2 and product 6. The result is 6^n · 2^(n/2).
         int product = 1;

         // Collect the product of all factors whose e-th power divides num,
         // removing each such e-th power from num.

         for (int t=0; t<tests; t++)
         {
            int testCandidate = FACTORS_TO_TEST_INT[t];
            int reducedNum;

            // Repeats while num exceeds the prime. Breaking out skips the num = reducedNum update,
            // so a partial set of fewer than e divisions is discarded.
            factorLoop:
            for (; num > testCandidate; num = reducedNum)
            {
               reducedNum = num;

               // Only pick up factors to the power of e.
               for (int testNum = 1; testNum <= e; testNum++)
               {
                  if (reducedNum % testCandidate != 0)
                  {
                     break factorLoop;
                  }
                  else
                  {
                     reducedNum /= testCandidate;

                     // For e ≥ 1, product^e divides the original num, so product never exceeds it
                     // and cannot overflow.
                     if (testNum == e)
                        product *= testCandidate;
                  }
               }
            }
         }

         // A product of 1 means nothing was extracted, and the method returns null.
         if (product > 1)
         {
            // num^(n/e) becomes product^n * reducedNum^(n/e)

            Expression exponentNumeratorExpression = DimensionlessUnitExpression.construct(n);

            // The extracted factor is raised to n, because (p^e)^(n/e) = p^n.
            Expression powerExpression1 = PowerExpression.construct(
               DimensionlessUnitExpression.construct(product),
               exponentNumeratorExpression, env);

            // At this point num holds only the cofactor that remains after extraction.
            Expression remainderExpression = DimensionlessUnitExpression.construct(num);

            // The remainder keeps the full original exponent n/e.
            Expression exponentExpression = DimensionlessUnitExpression.construct(origRational);

            Expression powerExpression2 = PowerExpression.construct(
               remainderExpression,
               exponentExpression, env);


            ret = MultiplyExpression.construct(powerExpression1, powerExpression2, env);
         }
      }

      return ret;
   }

   /**
    * Combines two powers with the same exponent into a single power.
    *
    * Handles cases like L^(2/3) M^(2/3).
    *
    * If it can do the job, it returns the resulting expression.  Otherwise, returns null.
    */
   public static Expression combineCommonExponent(PowerExpression power1, PowerExpression other, Environment env)
   {
      Expression ret = null;

      // This combines x^(7/3) * y^(7/3) into (x*y)^(7/3) when both bases
      // are units.

      try
      {
         Expression exponent1 = power1.getChild(1);
         // A zero result means the two exponents are considered the same expression.
         int comparison = SymbolOrderer.staticCompare(exponent1, other.getChild(1), env);
         if (comparison == 0)
         {
            Expression baseA = power1.getChild(0);
            Expression baseB = other.getChild(0);

            // Only unit bases are merged. Any other pair of bases leaves ret null.
            if (baseA instanceof UnitExpression && baseB instanceof UnitExpression)
            {
               ret = MultiplyExpression.construct(baseA, baseB, env);
               ret = PowerExpression.construct(ret, exponent1, env);
            }
         }
      }
      catch (InvalidChildException ice) { /* nop */ }
      catch (EvaluationException ee) {/* nop */}
      catch (NumericException ne) {/* nop */}
      catch (ConformanceException ce) {/* nop*/}

      // Any exception thrown while checking or building the combined expression is swallowed here,
      // and the method returns null.
      return ret;
   }

}
