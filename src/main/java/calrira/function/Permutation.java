package calrira.function;

import calrira.expr.BasicListExpression;
import calrira.expr.CannotAssignException;
import calrira.expr.EnumeratingExpression;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.CalriraEnumeration;
import calrira.expr.InvalidChildException;
import calrira.expr.TerminalExpression;
import calrira.symbolic.MatchingContext;

/**
 * This expression supports 2 different strategies for enumerating permutations
 * of a list. (1) enumerate the permutations using an arbitrary ordering and
 * (2) enumerate the permutations using lexicographic order.<p>
 *
 * The arbitrary ordering produces each successor by exchanging one pair of
 * elements of the list.<p>
 *
 * The lexicographic ordering starts with the sorted list and produces the
 * successor Q of a permutation P as follows:<p>
 *
 *		a) Find the greatest index i such that P[i] comes before P[i+1].
 *                                                              <br>
 *		b) Find the greatest index j &gt; i such that P[i] comes
 *                   before P[j].                               <br>
 *		c) Swap the values of P[i] and P[j]                     <br>
 *		d) Reverse the values of P[i+1 ... n-1]                 <br>
 *
 * The ordering used is the one given by the "Orderer" argument.
 * "DefaultOrderer" gives the lexicographic order of the items in the list.
 */

public class Permutation extends TerminalExpression
  implements EnumeratingExpression {

    public static final String TYPE = "Permutation";

    /**
     * null selects the adjacent-swap ordering; any other value selects lexicographic order by that
     * orderer.
     */
    Orderer orderer = null;
    BasicListExpression listCopy;

    /** Generates a permutation with arbitrary order where all possible orderings
     * of the list are returned.
     */ 
    public Permutation(BasicListExpression expr) {
        listCopy = new BasicListExpression(expr);
        orderer = null;
    }

    /** Generate permutations that follow the order given by the specified orderer. */
    public Permutation(BasicListExpression expr, Orderer orderer) {
        listCopy = new BasicListExpression(expr);
        this.orderer = orderer;
    }

    public Expression evaluate(Environment environment) {
        return this;
    }

    public boolean isConstant() { return false; }

    /**
     * Each call builds a new enumeration over its own list built from listCopy, so separate
     * iterations keep separate state.
     */
    public CalriraEnumeration getEnumeration(Environment environment) {
        return (orderer == null) ? new PlainEnumeration(listCopy) : 
                                   new LexicographicEnumeration(listCopy,
                                                                environment,
                                                                orderer);

    }

    /**
     * Returns true only if expr is this same object.
     */
    public boolean structureEquals(Expression expr, MatchingContext matchContext, Environment environment, boolean structureOnly) {
        return (this == expr);
    }
    
    /** Returns the type of this expression. */
    public String getExpressionType() { return TYPE; }

    // --------- Static methods and fields and classes -------------

    /**
     * Swaps the children at idx1 and idx2 in list.
     * May throw CannotAssignException if the children cannot be assigned.
     */
    public static void swap(BasicListExpression list, int idx1, int idx2, Environment env)
      throws InvalidChildException, CannotAssignException {
        // The first child is held before it is overwritten; idx1 == idx2 leaves the list
        // unchanged.
        Expression temp = list.getChild(idx1);
        list.setChild(idx1, list.getChild(idx2), env);
        list.setChild(idx2, temp, env);
    }

    /**
     * Produces all n! orderings, swapping one adjacent pair per step. a[k] is element k's offset
     * within 0..k-1 and p[k] its direction, +1 or -1.
     */
    private static class PlainEnumeration implements CalriraEnumeration {
        private BasicListExpression list;

        // Offset used when calculating the indices to swap.
        private int shift;

        // the order of the permutation
        private int n;

        // Note that the [0] element is ignored!
        private int[] a;
        private int[] p;
        private int k;

        public PlainEnumeration(BasicListExpression l) {
            // Create a copy of list to permute.
            list = new BasicListExpression(l);
            n = list.getChildCount();

            // Since the first element is ignored in the permutation generator
            // the arrays are one longer than the list.
            a = new int[n+1];
            for (int i = 1; i <= n; i++) a[i] = 0;

            p = new int[n+1];
            // Every element starts moving in the + direction.
            for (int i = 1; i <= n; i++) p[i] = 1;
        }

        public Expression getNext(Environment environment) throws EvaluationException {
            if (list == null)
                return null;

            // Create a copy of the list to return as the permutation.
            BasicListExpression ans = new BasicListExpression(list);

            // An empty list has one ordering, itself, returned once.
            if (n == 0) {
                list = null;
                return ans;
            }

            // Now set up variables to generate the next element in the permutation.
            k = n;
            // shift counts positions taken by larger elements sitting at an end of their range; it
            // turns an offset into a list index.
            shift = 0;

            while (true) {
                int value = a[k] + p[k];
                
                // Moving below 0 or up to k would leave element k's range 0..k-1, so its direction
                // flips and the next smaller k is tried.
                if (value < 0) {
                    p[k] = -p[k];
                    k--;
                } else if (value == k) {
                    // a[1] + p[1] is always 1, so reaching k = 1 means every ordering has been
                    // produced and this one is the last.
                    if (k == 1) {
                        // Done.
                        list = null;
                        return ans;
                    } else {
                        shift++;
                        p[k] = -p[k];
                        k--;
                    }
                } else {
                    // Swap elements.
                    int leftIndex  = ((k - a[k]) + shift) - 1;
                    // value differs from a[k] by one, so the two indices are adjacent; the final -
                    // 1 turns 1-based positions into 0-based ones.
                    int rightIndex = ((k - value) + shift) - 1;

                    Expression temp0 = list.getChild(leftIndex);
                    list.setChild(leftIndex, list.getChild(rightIndex), environment);
                    list.setChild(rightIndex, temp0, environment);
                    a[k] = value;
                    // ans was copied before the swap, so the first call returns the list in its
                    // original order.
                    return ans;
                }
            }
        }

        public void dispose() { list = null; }
    }


    //----------------------------------------------------------------------
    //
    // CalriraEnumeration giving a lexicographic order.
    // Note: this only works if it is single threaded!
    //
    //----------------------------------------------------------------------
    private static class LexicographicEnumeration implements CalriraEnumeration {
        private BasicListExpression list;
        private int n;
        private Orderer orderer;
        /**
         * Makes the first call sort the list and return it without advancing.
         */
        private boolean first;


        public LexicographicEnumeration(BasicListExpression l, Environment env) {
            list = new BasicListExpression(l);
            n = list.getChildCount();
            orderer = DefaultOrderer.INSTANCE;

            first = true;
        }


        public LexicographicEnumeration(BasicListExpression l, Environment env, Orderer orderer) {
            list = new BasicListExpression(l);
            n = list.getChildCount();
            this.orderer = orderer;

            first = true;
        }


        public Expression getNext(Environment environment) throws EvaluationException {
            Expression result = null;

            if (list == null)
                return null;

            if (first) {
                first = false;

                // Start with the elements in sorted order.
                Sorter.sort(list, orderer, environment, null);

                // A copy is returned because list keeps being rearranged in place by later calls.
                result = new BasicListExpression(list);
            } else {
                int i, j, min, max;

                // a) Find the greatest index i such that a[i] comes before
                // a[i+1].

                for (i = n - 1; (i > 0) && orderer.compare(list.getChild(i), list.getChild(i-1),
                                                           environment, null) <= 0; i--)
                    ;

                // The loop stops at the last i where list[i-1] is strictly before list[i], or at
                // 0; stepping back makes i that ascent's left end. Equal items count as no ascent,
                // so repeats yield each distinct ordering once, e.g. [1, 1, 2] gives 3 results.
                i--;

                // If i < 0 then there are no remaining permutations.
                if (i < 0) {
                    // No ascent means the list is in descending order, the last permutation. An
                    // empty or one-item list also ends here after its single result.
                    list = null;
                    return null;
                }

                // b) Find the greatest index j > i such that a[i] comes
                // before a[j].

                for (j = n - 1; (j > i) && orderer.compare(list.getChild(j), list.getChild(i),
                                                           environment, null) <= 0; j--)
                    ;

                // c) Swap a[i] with a[j].
                swap(list, i, j, environment);

                // d) Reverse the values of a[i+1] ... a[n-1]
                min = i + 1;
                // The suffix after i was non-increasing and stays so after the swap; reversing it
                // gives the smallest following arrangement. Example: [1, 3, 2] swaps to [2, 3, 1],
                // then reverses to [2, 1, 3].
                for (max = n - 1; max > min; max--, min++) {
                    swap(list, max, min, environment);
                }

                result = new BasicListExpression(list);
            }       

            return result;
        }


        public void dispose() { list = null; }

    } // class LexicographicEnumeration.
}
