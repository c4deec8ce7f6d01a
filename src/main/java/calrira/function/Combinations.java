package calrira.function;

import calrira.expr.BasicListExpression;
import calrira.expr.EnumeratingExpression;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.CalriraEnumeration;
import calrira.expr.ListExpression;
import calrira.expr.TerminalExpression;
import calrira.symbolic.MatchingContext;

/** Evaluates to an enumeration of the combinations of the elements of a list.
 */

public class Combinations extends TerminalExpression implements
						  EnumeratingExpression
{
    public final static String TYPE = "Combinations";
    ListExpression list;
    private int take;

    /**
     * take is not checked against the list size; see the enumeration for how k <= 0 and k >= size
     * behave.
     */
    public Combinations( ListExpression list, int take ) {
	this.list = list;
	this.take = take;
    }


    @Override
    public Expression evaluate( Environment env ) {
	// Enumeration state is not kept here; each getEnumeration call starts a fresh pass.
	return this;
    }

    @Override
    public boolean isConstant() {
	return false;
    }


    @Override
    public CalriraEnumeration getEnumeration( Environment env ) {
	return new CombinationsEnumeration( list, take );
    }


    @Override
    public boolean structureEquals( Expression b, MatchingContext mc,
				   Environment env,
				   boolean invertResult ) {
	// Assert reference equality.  If equality is invoked here, it will
	// infinitely recurse.
	return ( this == b );
    }


    // Get a string name describing the expression type.
    @Override
    public String getExpressionType() {
	return TYPE;
    }

    private static class CombinationsEnumeration implements CalriraEnumeration {
	/* The generator keeps a sorted set of k indices into the list.
	   The iteration works like this:
	   - at each step, scan these integers left to right. l is a pointer.
	   - as long as a[l]+1=a[l+1], set a[l]:=l.
	   - then assign a[l]:=a[l]+1.
	   - at the end, all numbers greater than n-k will be those we have
	   started with, so stop.
	*/
	private int combination[];	// current indices, plus sentinels
	private int pos, index;		// internal variables
	private int size, leave;	// copy of n, n-k
	private ListExpression list;	// the tuple to enumerate
	private boolean done = false;	// true if all done, false otherwise

	public CombinationsEnumeration( ListExpression list, int k ) {
	    this.list = list;
	    size = list.getChildCount();
	    leave = size - k;
	    // A non-positive k yields no combinations at all, not one empty combination.
	    if ( k <= 0 ) {
		done = true;
	    } else {
		// k + 2 slots: k indices, then a slot set to size on the first call, which ends the copy
		// loop, then a trailing zero sentinel.
		combination = new int[size + 2 - leave];
		for ( pos=0; pos < size-leave; pos++ ) {
		    combination[pos] = pos;
		}
		// pos equals k after the loop, so this writes the last slot.
		combination[pos + 1] = 0;
		index = size;
	    }
	}

	@Override
	public Expression getNext( Environment env ) throws EvaluationException {
	    ListExpression s;

	    if ( done ) {
		s = null;
	    } else if ( leave <= 0 ) {
		// When k is at least the list size, the list itself (not a copy) is returned once.
		s = list;
		done = true;
	    } else {
		combination[pos--] = index;
		s = new BasicListExpression( size );
		for ( index = 0; combination[index] < size; index++ ) {
		    s.setChild( index, list.getChild( combination[index] ), env);
		}

		if ( pos >= 0 ) {
		    index = pos + 1;
		} else {
		    for (pos = 0, index=combination[0] + 1;
			 index == combination[pos + 1]; pos++)
		    {
			combination[pos] = pos;
			index = combination[pos+1] + 1;
		    }

		    // When the carry scan passes all k positions, every combination has been produced.
		    if ( pos >= size - leave ) done = true;
		}
	    }

	    return s;
	}

	@Override
	public void dispose() {
	    // Drops references so the list can be collected; the enumeration is not used after this.
	    list = null;
	    combination = null;
	}
    }

}
