package calrira.function;

import calrira.numeric.CalriraInt;
import calrira.numeric.CalriraInteger;
import calrira.numeric.RealMath;

import java.util.Vector;

/** This class handles doing factorial operations quickly. */
public class Factorial {
	/** We will calculate up to this many factorials and cache the results,
	    then do the rest on the fly using a divide and conquer
			algorithm. */
	private static final int CACHE_MAX = 10000;

  /** The largest index in the results array that really has
	    good values in it. */
	private static int largestCalculated = -1;

	/** This is the table of cached results.  We use Vectors here
	    so that we can grow it and double-check it in a thread-safe
			way. */
	private static Vector<CalriraInteger> results = null;


	/** Calculate an exact factorial. */
	public static CalriraInteger factorial(int num) {
		// Fills the cache up to min(num, CACHE_MAX). num must be non-negative, because elementAt
		// throws on a negative index.
		populateResults(num);

		if (num <= CACHE_MAX)
			return results.elementAt(num);


		return calculateHugeFactorial(num);
	}

  /** Calculate factorial(num) / factorial(k). */
	public static CalriraInteger factorialRatio(int num, int k) {
		populateResults(num);
		// The cache is filled first because factorialSplit reads cached entries directly when
		// bottom is 0.
		return factorialSplit(num, k);
	}

  /** Ensure that we have all table of results up to and including
	    factorial(num). */
	private static synchronized void populateResults(int num) {
		CalriraInteger ourProduct;

		// Skips all work when this num, or a larger one, has already been handled.
		if (num > largestCalculated) { // Double-check
			// top is at least 1 and at most CACHE_MAX, so the cache never grows beyond CACHE_MAX +
			// 1 entries.
			int top = (num < 1) ? 1 : num;
			if (top > CACHE_MAX)
				top = CACHE_MAX;

			int start;

			// The first call seeds 0! and 1!, so the loop starts from 2.
			if (results == null) {
				results = new Vector<CalriraInteger>(top+1);
				results.addElement(CalriraInt.ONE);
				results.addElement(CalriraInt.ONE);
				start = 2;
			} else {
				// Resumes after the last cached entry. Entry start-1 is the previous factorial to
				// keep multiplying.
				start = results.size();
				results.ensureCapacity(top+1);
			}

			ourProduct = results.elementAt(start-1);
			for (int h = start; h <= top; h++) {
				ourProduct = RealMath.multiplyInts(ourProduct, CalriraInteger.construct(h));
				results.addElement(ourProduct);
			}

			// This may record a num above CACHE_MAX, even though the cache itself stops at
			// CACHE_MAX.
			if (num > largestCalculated)
				largestCalculated = num;
		}
	}

	/** Calculate an exact factorial of num that we haven't already cached,
	    ie. where num > CACHE_MAX. */
	private static CalriraInteger calculateHugeFactorial(int num) {
		CalriraInteger middle;
		CalriraInteger topRaised;

		// num! = CACHE_MAX! * (num! / CACHE_MAX!). Only the second part is computed afresh.
		middle = factorialSplit(num, CACHE_MAX);
		topRaised = results.elementAt(CACHE_MAX);

		return RealMath.multiplyInts(topRaised, middle);
	}

	/** Calculate an exact factorial(top)/factorial(bottom).
	  * This is where the divide and conquer happens.
		@param top the high part of the ratio.
		@param bottom the low part of the ratio. */
	private static CalriraInteger factorialSplit(int top, int bottom) {
		int diff = top - bottom;
		CalriraInteger ans;

    if (diff > 3) {
			// Halving the range keeps the two multiplied products of similar size. For example,
			// (10,4) splits into 10*9*8 and 7*6*5.
			int middle = (top + bottom) / 2; // This is where we divide and conquer!
		  // A full factorial within the cache is read directly instead of being multiplied out.
		  if (bottom == 0 && (top <= CACHE_MAX)) {
				ans = results.elementAt(top);
			} else {
				ans = RealMath.multiplyInts(factorialSplit(top, middle),
				                            factorialSplit(middle, bottom));
			}
		} else {
			switch (diff) {
			case 0:
				ans = CalriraInt.ONE;
				break;
			case 1:
				ans = CalriraInteger.construct(top);
				break;
			case 2:
				ans = RealMath.multiplyInts(CalriraInteger.construct(top),
						                        CalriraInteger.construct(top-1));
				break;
			case 3:
				ans = RealMath.multiplyInts(RealMath.multiplyInts(
			                              	CalriraInteger.construct(top),
					                                CalriraInteger.construct(top-1)),
						                        CalriraInteger.construct(top-2));
			  break;
			default:
				ans = CalriraInt.ZERO;
			}

		}

		return ans;
	}
}
