package calrira.expr;

import calrira.symbolic.MatchingContext;

/**
 * An enumeration of the subsets of a set.  This creates an enumeration
 * over successively larger subsets.  Warning: The number of subsets
 * grows exponentially as the size set size increases!
 *
 */
public class SubsetExpression
extends NonTerminalExpression
implements EnumeratingExpression<ListExpression>, CalriraEnumeration<ListExpression>
{

    /**
     * The String constant denoting the type of this expression.
     */
    public static final String TYPE = "SubsetExpression";

    // The original list

    private ListExpression original;

    // The bits that keep track of whether we're using any of these numbers.
    private int cardinality;
    /**
     * inUse works as a binary counter: element i of original is in the current subset exactly when
     * inUse[i] is true.
     */
    private boolean inUse[];
    
    /**
     * Always equal to the number of true entries in inUse; getNext uses it to size the result
     * list.
     */
    private int setBits;  // Number of elements in the current subset

    // If true, the full set itself is enumerated as a subset.
    private boolean allowAll;
    
    /**
     * Once true it stays true, and getNext returns null from then on.
     */
    private boolean done;

    /**
     * With n elements there are 2^n subsets. For 3 elements that gives 8 with both flags set, or 6
     * with neither. An empty input's only subset is both empty and full, and it is returned
     * exactly when allowEmpty is true.
     */
    public SubsetExpression(ListExpression set, boolean allowEmpty, boolean allowAll,
                               Environment env) {
        // The node itself holds no children; the elements are read from original.
        super(0);

        original = set;
        cardinality = set.getChildCount();

        inUse = new boolean[cardinality];
        for (int i = 0; i < cardinality; i++)
            inUse[i] = false;

        setBits = 0;

        this.allowAll = allowAll;

        done = false;
        
       
        // Skip the empty subset unless it is allowed.
        if (!allowEmpty)
            incrementState();
    }

    
    public SubsetExpression(SetExpression set, boolean allowEmpty, boolean allowAll,
                               Environment env) 
        throws EvaluationException {
        this(ArrayUtils.toArray(set, env), allowEmpty, allowAll, env);
    }


	/**
	 * Returns a CalriraEnumeration object for this expression in the given
	 * environment. This enumeration object may be specific to an enumeration
	 * implementation.
	 * 
	 * @param env
	 *            The current environment.
	 * @return A CalriraEnumeration object for this expression.
	 */
    @Override
    public CalriraEnumeration<ListExpression> getEnumeration(Environment env) throws EvaluationException {
        // The expression is its own enumeration and has no reset. Enumerating it a second time
        // continues from the state the first left behind.
        return this; // We implement this interface as well.
    }
    


    // The state of the object describes the next subset to be returned,
    // not the one most recently returned.

    @Override
    public BasicListExpression getNext(Environment env) throws EvaluationException {
        // A null result marks the end of the enumeration.
        if (done)
            return null;

        BasicListExpression result = new BasicListExpression(setBits);
        // Elements appear in each subset in the same order as in the original list.
        for (int i = 0; i < cardinality; i++) {
            if (inUse[i])
                result.appendChild(original.getChild(i));
        }

        
        // Set state to point to next object.
        incrementState();

        return result;
    }
    
    @Override
    public Expression evaluate(Environment env) {
        return this;
    }
    
    @Override
    public boolean isConstant() {
        return false;
    }

	/**
	 * Determines if the structure of this expression is equal to the given
	 * expression.
	 * 
	 * @param expr
	 *            The expression to compare to.
	 * @param context
	 *            Context for pattern-matching (the pattern is in "this").
	 * @param env
	 *            The evaluation/unifying environment
	 * @param allowPattern
	 *            If true, and expr is a pattern, match.
	 * 
	 * @return true if the structures are identical, false otherwise.
	 */

    @Override
    public boolean structureEquals(Expression expr, MatchingContext context, Environment env, boolean allowPattern) {
        return (this == expr);
    }
    
    /**
     * Returns the user-readable type of this expression.  This may be used in
     * messages to the user.
     *
     * @return The String type of this expression.
     */

    @Override
    public String getExpressionType() {
        return TYPE;
    }


    // Advances inUse and setBits to the next subset, binary-counter style.
    // Sets done when there are no more subsets.
    private void incrementState() {
    	if (done) {
    		return;
    	}
        int i;
            
        // Example: [true, true, false] clears bits 0 and 1 and sets bit 2. That gives [false,
        // false, true], with setBits going 2 to 1.
        for (i = 0; i < cardinality; i++) {
            if (inUse[i] == false) {
                inUse[i] = true;
                setBits++;
                break;
            } else {
                inUse[i] = false;
                setBits--;
            }
        }

        // The loop ran off the end only if every bit was already set, meaning the full set was the
        // last state; all bits are now clear.
        if (i == cardinality) {
            done = true;
            return;
        } else {
            // Stop before the full set unless it is allowed.
            if (!allowAll && setBits == cardinality) {
                done = true;
                return;
            }
        }
    }

    /* (non-Javadoc)
     * @see calrira.expr.CalriraEnumeration#dispose()
     */
    @Override
    public void dispose() {
    	// getNext checks done first, so it never touches the nulled array after disposal.
    	original = null;
    	inUse = null;
    	done = true;
    }
}
