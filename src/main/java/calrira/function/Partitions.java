package calrira.function;

import calrira.errors.NotAnIntegerException;
import calrira.expr.BasicListExpression;
import calrira.expr.DimensionlessUnitExpression;
import calrira.expr.EnumeratingExpression;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.CalriraEnumeration;
import calrira.expr.ListExpression;
import calrira.expr.TerminalExpression;
import calrira.numeric.CalriraInt;
import calrira.numeric.CalriraInteger;
import calrira.numeric.RealMath;
import calrira.symbolic.MatchingContext;

import java.util.Vector;

/** Calculates the number of partitions of an integer using the recurrence
 * from the pentagonal number theorem, caching every value computed so far:
 *    partitions(m) = Sum(from k = 1 to Infinity, 
 *                        (-1)^(k+1) * (partitions(m - k(3k - 1)/2) +
 *                                      partitions(m - k(3k + 1)/2)))
 * 
 * Also contains an enumeration of the partitions of an integer.
 */
public class Partitions {
    /**
     * Index k of the next generalized pentagonal number, stepping 1, -1, 2, -2, 3, ... so that
     * k(3k - 1)/2 gives both terms of the recurrence from one formula.
     */
    private static int pentIdx = 1;
    /**
     * The m whose partition count is computed next. It stays equal to partitions.size(), since
     * each new value is appended and this is bumped with it.
     */
    private static int partIdx = 1;

    /**
     * Largest pentagonal number generated so far; generation stops once it reaches the requested
     * n.
     */
    private static CalriraInteger largestPent = CalriraInteger.construct(0);

    /**
     * Generalized pentagonal numbers in increasing order: 1, 2, 5, 7, 12, 15, ... Entry j takes
     * sign + when j % 4 is 0 or 1, and - otherwise.
     */
    private static Vector<CalriraInteger> pentagonalNumbers = new Vector<CalriraInteger>();

    /**
     * partitions.elementAt(m) is the count for m. Values are only appended, in order of m, so
     * every smaller index is filled before it is read.
     */
    private static Vector<CalriraInteger> partitions = new Vector<CalriraInteger>();
    static {
        // p(0) = 1 is the base case every recurrence chain reaches, e.g. p(1) = p(1 - 1) = 1.
        partitions.addElement(CalriraInt.ONE); // Setup "zeroth" in partitions
    }

    /** 
     * Return the number of partitions of an integer n.
     */
    public static CalriraInteger getPartitionCount(int n) throws NotAnIntegerException {
        CalriraInteger ans = CalriraInt.ZERO;

        // Counts up to the largest n ever asked for are cached. A repeated or smaller n is a
        // lookup; a larger n extends the table from its current end.
        if (partitions.size() - 1 >= n) {
            ans = partitions.elementAt(n); // already computed, return ans
        } else {
            // The pentagonal list must reach at least n, or terms with pent <= m would be missed
            // for the largest m. Extra entries are cut off by the break below.
            calculatePentagonal(CalriraInteger.construct(n));

            int pSize = pentagonalNumbers.size();
        
            // Fills every missing count up to n in order, because each one needs all smaller
            // counts.
            for (int i = partitions.size(); i <= n; i++) {
                ans = CalriraInt.ZERO;
                // Example for m = 4: j = 0 adds +p(4 - 1) = 3, j = 1 adds +p(4 - 2) = 2, j = 2 has
                // 5 > 4 and stops, giving p(4) = 5.
                for (int j = 0; j < pSize; j++) {
                    CalriraInteger first = pentagonalNumbers.elementAt(j);
                    CalriraInteger second = CalriraInteger.construct(partIdx);
                    // Pentagonal numbers increase, so the first one larger than m ends the sum;
                    // later terms would index below p(0).
                    if (CalriraInt.compare(RealMath.subtractInts(second, first), CalriraInt.ZERO) < 0)
                        break;
    
                    // The signs follow the pattern +, +, -, -, +, +, ...
                    // because (j % 4) / 2 has periods of 0,0,1,1,0,0,1,1,...
                    ans = RealMath.addInts(ans, RealMath.multiplyInts(
                                CalriraInteger.construct((((j % 4) / 2 == 0) ? 1 : -1)),
                                        partitions.elementAt(RealMath.subtractInts(second, first).getInt())));
                }
                // Appending and bumping partIdx together keeps each value's index equal to its m.
                partitions.addElement(ans);
                partIdx++;
            }
        }
        // On a cache miss this is the count for the last m filled, which is n.
        return ans;
    }

    /* Calculates generalized pentagonal numbers until one reaches newMax. */
    private static void calculatePentagonal(CalriraInteger newMax) {
        synchronized (pentagonalNumbers) {
            // Stops once the largest value is >= newMax, so a call with a limit already covered
            // adds nothing.
            while (CalriraInteger.compare(largestPent, newMax) < 0) {
                CalriraInteger pentIdxI = CalriraInteger.construct(pentIdx);
                // k(3k - 1)/2 for k = 1, -1, 2, -2 gives 1, 2, 5, 7. k(3k - 1) is always even, so
                // the division is exact.
                largestPent = RealMath.divInts(
                    RealMath.multiplyInts(pentIdxI,
                            RealMath.subtractInts(RealMath.multiplyInts(CalriraInt.THREE,pentIdxI),CalriraInt.ONE)),
                    CalriraInt.TWO);
                pentagonalNumbers.addElement(largestPent);
                
                // Index sequence is 1, -1, 2, -2, 3, -3, ...
                if (pentIdx < 0) pentIdx = ((-pentIdx) + 1);
                else             pentIdx = -pentIdx;
            }
        }
    }
    
    /**
     * The repeated 5000 and 10000 calls are answered from the cache built by the earlier ones.
     */
    public static void main(String[] args) {
        try {
            System.out.println(getPartitionCount(1000));
            System.out.println(getPartitionCount(5000));
            System.out.println(getPartitionCount(6000));
            System.out.println(getPartitionCount(5000));
            System.out.println(getPartitionCount(10000));
            System.out.println(getPartitionCount(10000));
        } catch (NotAnIntegerException e)  {}
    }
    
    
    /**
     * Enumerates the partitions of num in decreasing lexicographic order, from {num} down to num
     * ones, each with parts in non-increasing order. For num = 4: [4], [3, 1], [2, 2], [2, 1, 1],
     * [1, 1, 1, 1]. getEnumeration returns this object, so only one enumeration of it can be in
     * progress.
     */
    public static class PartitionEnumeration extends TerminalExpression implements
      EnumeratingExpression, CalriraEnumeration {
    
        public static final String TYPE = "PartitionEnumeration";
    
        /**
         * Number to be partitioned.
         */
        private int num;
    
        /**
         * True if the result should be a compact result.
         * This doesn't show 4 3's as "3 3 3 3" but as "{3, 4}"
         */
        private boolean compact;
    
        /**
         * True if the result should have the number of actual permutations
         * of the partition returned as well.
         * parts[1], parts[2], ... parts[partLength] up to partLength are
         * the part values. */
        private boolean countPermutations;
        
        /**
         * parts[1..partLength] holds the current partition and parts[0] stays 0 as a sentinel. num
         * + 1 slots suffice because the longest partition is num ones.
         */
        private int[] parts;
    
        // These variables are used to keep track of where we are in the algorithm.
        private int partLength; // Actually, partLength points to the current 
                                // location in the parts array.
        private int remainder;
        /**
         * Index of the rightmost part greater than 1, or 0 once every part is 1. All parts after
         * it are 1.
         */
        private int pivotIndex;
    
        /**
         * If true, enumeration for this partition is complete.
         */
        private boolean done;
    
        public PartitionEnumeration(int num, boolean compact, boolean countPermutations) {
            this.num          = num;
            this.compact      = compact;
            this.countPermutations = countPermutations;
    
            // Note: we're using parts from 1 .. num inclusive.
            // Zeroth index holds a sentinel value.
            parts = new int[num + 1];
        }
    
        /**  Returns the type of this expression. */
        public String getExpressionType()     { return TYPE; }
    
        /**
         * Resets all state, so a second call restarts from {num}.
         */
        public CalriraEnumeration getEnumeration(Environment env) 
          throws EvaluationException {
            // Note: parts list goes from [1] .. [num] part number.
            remainder = num;
            parts[0]  = 0;
            partLength = 1;
            
            // num = 0 produces no partitions at all.
            if (remainder <= 0)
                done = true;
            else {
                done = false;
                parts[partLength] = remainder;  
            }
    
            // For num = 1 the only partition is already all ones, so the pivot starts at the
            // sentinel and exactly one result is produced.
            pivotIndex = partLength - (remainder == 1 ? 1 : 0);
    
            return this;
        }
    
        public Expression getNext(Environment env)
          throws EvaluationException {
            Expression result = null;
    
            if (done)
                return null;
    
            // The result is built before the state advances, so the partition returned is the one
            // current on entry.
            result = makeResult();
    
            // Once all numbers will be 1, stop the algorithm since no
            // more results are left.
    
            if (parts[pivotIndex] == 2) {
                // A pivot of 2 splits into 1 + 1: it becomes 1, another 1 is appended, and the
                // pivot moves left to a part of at least 2 or to the sentinel.
                parts[pivotIndex] = 1;
                pivotIndex--;
                partLength++;
                parts[partLength] = 1;
            } else if (pivotIndex == 0) {
                // The sentinel was reached: every part is 1, which is the last partition.
                done = true;
            } else {
                int overflow;
          
                // General case: lower the pivot by one and spread that 1 plus all trailing 1s into
                // parts no larger than the new pivot value, keeping the list non-increasing.
                int valueToIteratePivot = parts[pivotIndex];
                valueToIteratePivot--;
                parts[pivotIndex] = valueToIteratePivot;
    
                // overflow = trailing 1s plus the 1 taken from the pivot. Example: [3, 1] has
                // overflow 2 and becomes [2, 2].
                overflow = partLength - pivotIndex + 1;
                partLength = pivotIndex + 1;
                while (overflow > valueToIteratePivot) {
                    parts[partLength] = valueToIteratePivot;
                    partLength++;
                    overflow -= valueToIteratePivot;
                }
                parts[partLength] = overflow;
                // A final part of 1 cannot be lowered, so the pivot stays on the last part greater
                // than 1.
                pivotIndex = partLength - ((overflow == 1) ? 1 : 0);
            }
    
            return result;
        }
    
        /**
         * Makes the result to return (either compact or non-compact).
         */
        private ListExpression makeResult() {
            ListExpression result;
    
            if (compact)
                result = makeCompactResult();
            else {
                BasicListExpression bl = new BasicListExpression(partLength);
                for (int i = 1; i <= partLength; i++) {
                    bl.appendChild(DimensionlessUnitExpression.construct(parts[i]));
                }
                result = bl;
            }
    
            return result;
        }
    
        /**
         * makes a compact result, optionally with the number of permutations.
         * For example, would return
         *    {{3, 2}, {2, 3}}
         * for 3+3+2+2+2
         *     
         **/
        private ListExpression makeCompactResult() {
            // Accumulates the product of the factorials of each value's multiplicity.
            CalriraInteger permutations = CalriraInt.ONE;
            
            BasicListExpression ans = new BasicListExpression(1);
    
            // -1 matches no part, so the first part always opens a group. Equal parts are adjacent
            // because parts are non-increasing, so each value forms one [value, count] group.
            int currentPart  = -1;
            int repCount     = 0;
            for (int i = 1; i <= partLength; i++) {
                int part = parts[i];
                if (part == currentPart) {
                    repCount++;
                } else {
                    if (repCount > 0) {
                        BasicListExpression ble = new BasicListExpression(2);
                        ble.appendChild(DimensionlessUnitExpression.construct(currentPart));
                        ble.appendChild(DimensionlessUnitExpression.construct(repCount));
                        ans.appendChild(ble);
                        
                        if (countPermutations && (repCount > 1))
                            permutations = RealMath.multiplyInts(permutations, Factorial.factorial(repCount));
                    }
    
                    repCount = 1;
                    currentPart = part;
                }
            }
    
            // Flushes the last group, which the loop never closes.
            if (repCount > 0) {
                BasicListExpression ble = new BasicListExpression(2);
                ble.appendChild(DimensionlessUnitExpression.construct(currentPart));
                ble.appendChild(DimensionlessUnitExpression.construct(repCount));
                ans.appendChild(ble);
                
                if (countPermutations && (repCount > 1))
                    permutations = RealMath.multiplyInts(permutations, Factorial.factorial(repCount));
            }
            
            BasicListExpression result;
            
            if (countPermutations) {
                // Finally, calculate number of permutations of this partition
                int len = ans.getChildCount();
    
                // Distinct orderings = partLength! / product of multiplicity factorials. For
                // 3+3+2+2+2: 5! / (2! * 3!) = 120 / 12 = 10, giving [[[3, 2], [2, 3]], 10].
                CalriraInteger factorializedLength = Factorial.factorial(partLength);
                                
                CalriraInteger permutationAns = RealMath.divInts(factorializedLength, permutations);
    
                result = new BasicListExpression(2);
                result.appendChild(ans);
                result.appendChild(DimensionlessUnitExpression.construct(permutationAns));
            } else
                result = ans;
    
            return result;
        }
    
        public void dispose() {}
    
        public Expression evaluate(Environment env) {
            // Prints a warning and returns itself; results are meant to come through
            // getEnumeration.
            System.out.println("Evaluating RangeEnumerator... this is probably unexpected.");
            System.out.println("RangeEnumerator should be used in a context that expects an enumerating expression.");
            return this;
        }
    
        public boolean isConstant() { return false; }
    
        public boolean structureEquals(Expression expr, MatchingContext matchContext, Environment env, boolean structureOnly) {
            // Only the same object compares equal, since results depend on enumeration state.
            return this == expr;
        }
    }
}
