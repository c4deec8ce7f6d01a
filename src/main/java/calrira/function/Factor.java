package calrira.function;

import calrira.errors.NotAnIntegerException;
import calrira.expr.BasicListExpression;
import calrira.expr.DimensionlessUnitExpression;
import calrira.expr.Expression;
import calrira.expr.UndefExpression;
import calrira.numeric.CalriraBigInteger;
import calrira.numeric.CalriraInt;
import calrira.numeric.CalriraInteger;

import java.math.BigInteger;
import java.util.BitSet;
import java.util.Enumeration;

/**
 * This class implements routines to factor integers
 */
public class Factor {

	/**
	 * The table covers 1 through 46340. 46340 squared is just under Integer.MAX_VALUE, so it holds
	 * every divisor that trial division of an int can need.
	 */
	private static final int SIEVE_SIZE = 46341;

	private static BigInteger[] bigIntWheelAddends;
	private static BigInteger bigIntWheelSize;
	private static BigInteger[] bigIntWheelSubtrahends;
	private static int[] intWheelAddends;
	private static int[] intWheelSubtrahends;
	private static int largestWheelableInt;
	private static int wheelSize;

	private static final int[] A_9080191 = new int[] { 31, 73 };
	private static final int[] A_4759123141 = new int[] { 2, 7, 61 };

	private static final BigInteger DIGIT_5;
	private static final BigInteger[] DIGIT_5_ARRAY;

	private static final BigInteger DIGIT_6;
	private static final BigInteger[] DIGIT_6_ARRAY;

	private static final BigInteger DIGIT_7;
	private static final BigInteger[] DIGIT_7_ARRAY;

	private static final BigInteger DIGIT_9;
	private static final BigInteger[] DIGIT_9_ARRAY;

	private static final BigInteger DIGIT_12;
	private static final BigInteger[] DIGIT_12_ARRAY;
	
	private static final BigInteger DIGIT_13;
	private static final BigInteger[] DIGIT_13_ARRAY;
	
	private static final BigInteger MAX_INT = BigInteger.valueOf(Integer.MAX_VALUE);
	
	private static int[] primes = null;
	private static BigInteger[] bigPrimes = null;
	
	private static volatile boolean primesInitialized = false;
	private static BitSet primeSieve = null;
	
	private final static int[] wheelElements = new int[] { 2, 3, 5, 7 };
	private static volatile boolean wheelInitialized = false;
	private static BitSet wheelFlags = null;

	static {
		DIGIT_5 = new BigInteger("2152302898747");
		DIGIT_5_ARRAY = new BigInteger[] {
			CalriraBigInteger.TWO,
			CalriraBigInteger.THREE,
			CalriraBigInteger.FIVE,
			CalriraBigInteger.SEVEN,
			CalriraBigInteger.ELEVEN,
		};

		DIGIT_6 = new BigInteger("3474749660383");
		DIGIT_6_ARRAY = new BigInteger[] {
			CalriraBigInteger.TWO,
			CalriraBigInteger.THREE,
			CalriraBigInteger.FIVE,
			CalriraBigInteger.SEVEN,
			CalriraBigInteger.ELEVEN,
			CalriraBigInteger.THIRTEEN,
		};

		DIGIT_7 = new BigInteger("341550071728321");
		DIGIT_7_ARRAY = new BigInteger[] {
			CalriraBigInteger.TWO,
			CalriraBigInteger.THREE,
			CalriraBigInteger.FIVE,
			CalriraBigInteger.SEVEN,
			CalriraBigInteger.ELEVEN,
			CalriraBigInteger.THIRTEEN,
			CalriraBigInteger.SEVENTEEN,
		};

		DIGIT_9 = new BigInteger("3825123056546413051");
		DIGIT_9_ARRAY = new BigInteger[] {
			CalriraBigInteger.TWO,
			CalriraBigInteger.THREE,
			CalriraBigInteger.FIVE,
			CalriraBigInteger.SEVEN,
			CalriraBigInteger.ELEVEN,
			CalriraBigInteger.THIRTEEN,
			CalriraBigInteger.SEVENTEEN,
			CalriraBigInteger.NINETEEN,
			CalriraBigInteger.TWENTY_THREE,
		};

		DIGIT_12 = new BigInteger("318665857834031151167461");
		DIGIT_12_ARRAY = new BigInteger[] {
			CalriraBigInteger.TWO,
			CalriraBigInteger.THREE,
			CalriraBigInteger.FIVE,
			CalriraBigInteger.SEVEN,
			CalriraBigInteger.ELEVEN,
			CalriraBigInteger.THIRTEEN,
			CalriraBigInteger.SEVENTEEN,
			CalriraBigInteger.NINETEEN,
			CalriraBigInteger.TWENTY_THREE,
			CalriraBigInteger.TWENTY_NINE,
			CalriraBigInteger.THIRTY_ONE,
			CalriraBigInteger.THIRTY_SEVEN,
		};

		DIGIT_13 = new BigInteger("3317044064679887385961981");
		DIGIT_13_ARRAY = new BigInteger[] {
			CalriraBigInteger.TWO,
			CalriraBigInteger.THREE,
			CalriraBigInteger.FIVE,
			CalriraBigInteger.SEVEN,
			CalriraBigInteger.ELEVEN,
			CalriraBigInteger.THIRTEEN,
			CalriraBigInteger.SEVENTEEN,
			CalriraBigInteger.NINETEEN,
			CalriraBigInteger.TWENTY_THREE,
			CalriraBigInteger.TWENTY_NINE,
			CalriraBigInteger.THIRTY_ONE,
			CalriraBigInteger.THIRTY_SEVEN,
			CalriraBigInteger.FORTY_ONE,
		};
	}

	/**
	 *   This is the main factoring routing.  It will return an
	 *   expression with the factors, with exponents.
	 */
	public static BasicListExpression factor(CalriraInteger n) {
		FactorList flist = factorToFactorList(n);
		return flist.toExpression();
	}

	/**
	 *   This is the main factoring routing that uses the outer factors
	 *   flat.
	 */
	public static BasicListExpression factorToFlatList(CalriraInteger n) {
		FactorList flist = factorToFactorList(n);
		return flist.toExpressionFlat();
	}

	/**
	 *   This is the main factoring routing.  It will return a FactorList.
	 */
	public static FactorList factorToFactorList(CalriraInteger n) {
		FactorList flist = new FactorList();
	
		try {
			// A value with no int form raises NotAnIntegerException here and goes to the
			// BigInteger path.
			factor(n.getInt(), flist);
		} catch (NotAnIntegerException e) {
			factor(n.getBigInt(), flist);
		}
	
		return flist;
	}

	/**
	 *   This will factor the passed int into a FactorList.
	 */
	public static void factor(final int nin, FactorList flist) {
		if (nin == 1) {
			// 1 is recorded as the factor 1 with exponent 1, so the list is never empty.
			flist.addFactor(CalriraInt.ONE, 1);
			return;
		}

		if (isPrime(nin)) {
			flist.addFactor(CalriraInteger.construct(nin), 1);
			return;
		}

		factorTrial(nin, flist);
	}

	/**
	 *   This will factor the passed BigInteger into a FactorList.
	 */
	public static void factor(BigInteger n, FactorList flist) {
		if (isPrime(n)) {
			flist.addFactor(CalriraInteger.construct(n), 1);
			return;
		}
	
		// Fast detection of perfect powers
		n = detectPerfectPowers(n, flist);
	
		// A null return means nothing is left, and factorBeyondTrial then does nothing.
		n = factorTrial(n, flist);

		factorBeyondTrial(n, flist);
	}

	private static void factorBeyondTrial(BigInteger n, FactorList flist) {
		// Null and 1 both mean no cofactor remains.
		if ((n != null) && (n.compareTo(CalriraBigInteger.ONE) != 0)) {
			if (isPrime(n)) {
				flist.addFactor(CalriraInteger.construct(n), 1);
			} else {
				factorBeyondTrialNotPrime(n, flist);
			}
		}
	}

	private static void factorBeyondTrialNotPrime(BigInteger n, FactorList flist) {
		n = factorPollardPMinus1(n, flist);

		if ((n != null) && (n.compareTo(CalriraBigInteger.ONE) != 0)) {
			factorPollardRho(n, flist);
		}
	}

	/////////////////////////////////////////////////////////////////////////////
	//
	//  Trial division of int
	//
	/////////////////////////////////////////////////////////////////////////////

	public static void factorTrial(final int nin, FactorList flist) {
		factorTrial(nin, flist, 0);
	}

	public static void factorTrial(final int nin, FactorList flist, int startAt) {
		int n = nin;

		int nsqrt = (int) Math.sqrt(n);
	
		if (!primesInitialized)
			calcPrimes();
	
		int listStart = primes[startAt];

		int len = primes.length;
		// startAt is an index into primes, not a prime value. Earlier entries are not tried again.
		for (int i = startAt; n != 1 && i < len; i++) {
			int prime = primes[i];
	
			if (prime > nsqrt) {
				break;
			} else {
				if (n % prime == 0) {
					while (n % prime == 0) {
						n /= prime;
						flist.addFactor(CalriraInteger.construct(prime), 1);
						// nsqrt is recomputed after each division so the loop stops once the
						// cofactor must be prime. For 84, after 2, 2 and 3 the cofactor 7 has
						// nsqrt 2, the next prime 5 exceeds it, and 7 is added whole.
						nsqrt = (int) Math.sqrt(n);
					} 
				}
			}
		}
	
		if (n != 1)
			flist.addFactor(CalriraInteger.construct(n), 1);
	}


	/////////////////////////////////////////////////////////////////////////////
	//
	//  Trial division of BigInteger
	//
	/////////////////////////////////////////////////////////////////////////////

	public static BigInteger factorTrial(BigInteger n, FactorList flist) {
		// Handle and remove factors of two
		int q = n.getLowestSetBit();
	
		// All factors of two are taken out in one step with their count. 48 gives 2 with exponent
		// 4 and leaves 3.
		if (q > 0) {
			flist.addFactor(CalriraInt.TWO, q);
			n = n.shiftRight(q);
		}
	
		if (n.compareTo(MAX_INT) > 0) {
			// setup primes and bigPrimes arrays 
			if (!primesInitialized)
				calcPrimes();
	
			int len = primes.length;
	
			// Start the loop at 3 since factors of 2 were removed above
	
			outer: for (int i = 1; i < len && n.compareTo(CalriraBigInteger.ONE) != 0; i++) {
				BigInteger prime = bigPrimes[i];
	
				while (n.mod(prime).compareTo(CalriraBigInteger.ZERO) == 0) {
					n = n.divide(prime);
					flist.addFactor(CalriraInteger.construct(prime), 1);
			
					if (n.compareTo(MAX_INT) <= 0) {
						int ni = n.intValue();

						if (ni == 1) {
							// Once the cofactor fits in an int, the int routine finishes it from
							// index i. The prime just used is tried again, but smaller ones are
							// not. The null return then means n is fully factored.
							break outer;
						} else {
							factorTrial(ni, flist, i);
							return null;
						}
					}
				}
			}
	
			// We factored using big primes.  Check to see if
			// n is equal one, which means composite with all
			// prime factors.  If not, it could be prime.
			if (n.compareTo(CalriraBigInteger.ONE) == 0)
				n = null;
		} else {
			int ni = n.intValue();
			if (ni == 1)
				n = null;
			else {
				// This starts at index 1 because the twos are already gone.
				factorTrial(ni, flist, 1);
				n = null;
			}
		}

		// Null means n was fully factored. Otherwise this is the cofactor left after trial
		// division.
		return n;
	}


	public static BigInteger factorPollardPMinus1(BigInteger n, FactorList flist) {
		int maxIterations = 1000000;

		PollardPStatus status = new PollardPStatus();

		BigInteger factor = singleFactorPollardPMinus1(n, flist, maxIterations, status);

		// If any factor is found, checkRepeatedFactors completes all of n and null is returned.
		// Otherwise n comes back unchanged for Pollard rho.
		if (factor != null) {
			checkRepeatedFactors(n, factor, flist);
			n = null;
		}
	
		return n;
	}

	public static void factorPollardRho(BigInteger n, FactorList flist) {
		BigInteger factor = singleFactorPollardRhoBrent(n, flist);

		if (factor != null) {
			checkRepeatedFactors(n, factor, flist);
		} 
		else
			flist.addFactor(CalriraInteger.construct(n), 1);
	}

	// This routine divides out repeated factors and adds them to the flist
	private static void checkRepeatedFactors(BigInteger n, BigInteger factor, 
			FactorList flist) {
		// For a prime factor, every copy is divided out and counted. The do-while runs at least
		// once because factor divides n. A composite factor and its cofactor are split separately,
		// so a prime they share is added by both branches.
		if (isPrime(factor)) {
			int numTries = 0;
			do {
				n = n.divide(factor);
				++numTries;
			} while (n.mod(factor).compareTo(CalriraBigInteger.ZERO) == 0);

			flist.addFactor(CalriraInteger.construct(factor), numTries);
			factorBeyondTrial(n, flist);
		} else  // subtle recursion
		{
			factorBeyondTrialNotPrime(factor, flist);
			factorBeyondTrial(n.divide(factor), flist);
		}
	}

	public static BigInteger singleFactorPollardRho(BigInteger n, FactorList flist) {
		int e=0;

		BigInteger c = CalriraBigInteger.ONE;
		BigInteger x = CalriraBigInteger.ONE;  //hare
		BigInteger y = x.modPow(CalriraBigInteger.TWO, n).add(c).mod(n); //turtle
		BigInteger d = CalriraBigInteger.ONE;

		while (true)  // loop to retry cycle finding
		{
			while (d.equals(CalriraBigInteger.ONE)) // inner loop to look for duplicate values mod n
			{
				d = x.subtract(y).gcd(n);

				x = x.modPow(CalriraBigInteger.TWO, n).add(c).mod(n);
				y = y.modPow(CalriraBigInteger.TWO, n).add(c);  //advance twice
				y = y.modPow(CalriraBigInteger.TWO, n).add(c).mod(n);

				e++;
			}  // gcd > 1

			if (d.equals(n))  // gcd is n itself; retry with a new cycle
			{
				c = c.add(CalriraBigInteger.ONE);
				x = CalriraBigInteger.ONE;
				y = x.modPow(CalriraBigInteger.TWO, n).add(c).mod(n);
				d = CalriraBigInteger.ONE;
			} else // we probably got it.
				return d; 
		}
	}

	public static BigInteger singleFactorPollardRhoBrent(BigInteger n, FactorList flist) {
		BigInteger c = CalriraBigInteger.ONE;
		BigInteger m = CalriraBigInteger.TWO;
		BigInteger y = CalriraBigInteger.FOUR.add(c);
		BigInteger d = CalriraBigInteger.ONE;

		// e counts all iterations, including those of earlier values of c.
		int r = 1;
		int e = 0;

		// Give up after this many iterations in total.
		final int maxIterations = 2000000000; 
		
		outerloop: while (e <= maxIterations) {
			BigInteger x = y;
			for (int i = 1; i <= r; i++) {
				e++;
				x = x.modPow(CalriraBigInteger.TWO, n).add(c).mod(n);

				// The differences m - x are multiplied together mod n, so one gcd covers ten of
				// them. d is reset to 1 after each gcd that finds nothing.
				d = d.multiply(m.subtract(x)).mod(n);
				if ((e % 10) == 0) {
					BigInteger g = n.gcd(d);
					if (g.compareTo(CalriraBigInteger.ONE) > 0) {
						// A gcd equal to n means the batch held every prime of n at once, so the
						// cycle restarts with c increased by one.
						if (g.compareTo(n) != 0)
							return g;

						// Cycled; give a new value to c and retry.
						c = c.add(CalriraBigInteger.ONE);
						m = CalriraBigInteger.TWO;
						y = CalriraBigInteger.FOUR.add(c);
						d = CalriraBigInteger.ONE;
						r = 1;
						continue outerloop;
					}
					d = CalriraBigInteger.ONE;
				}
			} // end inner_loop

			// The cycle length r doubles each round. y is advanced r steps past x, and m keeps x
			// as the new reference point.
			r *= 2;
			y = x;
			for (int i = 1; i <= r; i++)
				y = y.modPow(CalriraBigInteger.TWO, n).add(c).mod(n);
			m = x;
		} // end outer_loop

		return null;
	}

	public static BigInteger singleFactorPollardPMinus1(BigInteger n, FactorList flist, 
			int maxIterations, PollardPStatus status) {
		BigInteger gy = status.m;
		int i = status.i;
		BigInteger m = status.c;
		
		for (int j = 0; j < maxIterations; j++) {
			i++;
			// After k passes gy holds the starting value raised to k! modulo n; after three passes
			// the exponent is 1*2*3 = 6. A prime p of n shows up in the gcd once p-1 divides that
			// exponent.
			gy = gy.modPow(BigInteger.valueOf(i), n);
	
			// The gcd is taken only every tenth step to save work. A factor is still caught later
			// because the exponent keeps growing.
			if (i % 10 == 0) {
				BigInteger g = gy.subtract(CalriraBigInteger.ONE).gcd(n);
				if (g.compareTo(CalriraBigInteger.ONE) > 0) {
					// A gcd equal to n means every prime of n was exposed at once. The base moves
					// to the next prime and the exponent restarts from zero.
					if (g.compareTo(n) == 0) {
						// Restart from the next prime base.
						do {
							m = m.add(CalriraBigInteger.ONE); 
						}  while (! isPrime(m));
						i = 0;
						gy = m;
					} else {
						return g;
					}
				}
			}
		}
	
		// We never found an answer.  Save current state.
		status.m = gy;
		status.c = m;
		status.i = i;
	
		return null;
	}

	/////////////////////////////////////////////////////////////////////////////
	//
	//  Some routines used in factoring routines
	//
	/////////////////////////////////////////////////////////////////////////////

	// repeated powering method exponentiation.

	public static int modPow(int base, int exponent, int modulus) {
		// Each product of two residues below an int modulus fits in a long. modPow(3, 5, 7) gives
		// 243 mod 7 = 5.
		long result = 1;
		long x = base % modulus;   // fits int bits 
	
		while (exponent != 0) {
			if ((exponent & 1) != 0)
				result = (result * x) % modulus;
	
			x = (x * x) % modulus;
			exponent >>= 1;
		}
	
		return (int) result; // fits in int bits
	}

	
	/////////////////////////////////////////////////////////////////////////////
	//
	//  Prime testing routines
	//
	/////////////////////////////////////////////////////////////////////////////

	public static boolean isPrime(CalriraInteger n) {
	
		boolean isPrime;
		try {
			isPrime = isPrime(n.getInt());
		} catch (NotAnIntegerException e) {
			isPrime = isPrime(n.getBigInt());
		}
	
		return isPrime;
	}

	public static boolean isStrongPseudoprime(CalriraInteger n, CalriraInteger a) {
		boolean spp;
	
		try  {
			int[] aa = new int[] { a.getInt() };
			spp = isStrongPseudoprime(n.getInt(), aa);
		} catch (NotAnIntegerException e) {
			BigInteger bs[] = new BigInteger[1];
			bs[0] = a.getBigInt();
	
			spp = isStrongPseudoprime(n.getBigInt(), bs);
		}
	
		return spp;
	}

	public static boolean isPrime(final int n) {
	
		if (n < 2)
			return false;
	
		if (!primesInitialized)
			calcPrimes();
			
		// The sieve marks composites and 1 with a set bit, so a clear bit means prime.
		if (n < SIEVE_SIZE) {
			if (primeSieve.get(n))
				return false;
		} else {
			// Larger values first lose any factor up to 73, then run the strong test with a base
			// set chosen by the 9080191 bound.
			if (!isPrimeByTrialDivision(n, 73))
				return false;
	
			if (n > (73 * 73)) {
				if (n < 9080191)
					return isStrongPseudoprime(n, A_9080191);
				else
					return isStrongPseudoprime(n, A_4759123141);
			}
		}
		return true;
	}

	public static boolean isStrongPseudoprime(final int n, int[] bases) {
		// This writes n-1 as d times 2^s with d odd. For 13, 12 = 3 * 4, giving d 3 and s 2.
		int d = n-1;
		int s = 0;
		while ((d & 1) == 0) {
			d >>= 1;
			s++;
		}
	
		int len = bases.length;

		boolean tested = false;
		
		for (int i = 0; i < len; i++) {
			int a = bases[i];
			// A base above n-1 is reduced mod n. One that reduces to zero is skipped, except that
			// the last base doing so makes the result true.
			if (a > n-1) {
				a = a % n;
				if (a == 0) {
				    if (i == len-1)
				    	return true;
	
	    			continue;
  				}
			}
				
			int x = modPow(a, d, n);
			if (x != 1 && x != n -1) {
				int r = 1;
				// Up to s-1 squarings look for n-1. Not reaching it proves n composite.
				while (r < s) {
					if (x == n-1)
						break;
					x = modPow(x, 2, n);
					++r;
				}
				if (x != n-1)
				    return false;
			}

			tested = true;
		}
	
		// The result is false only when no base was tested, as with an empty array.
		return tested;
	}

	// This is the actual prime testing function over the BigInteger type.
	public static boolean isPrime(BigInteger n) {
		// Every even value, 2 included, is reported composite here.
		if (! n.testBit(0) || n.signum() < 0)
			return false;
	
		BigInteger d = n;
	
		// Check to see if n is a Mersenne number
	
		final int mersenne = getMersenneExponent(d);
		if (mersenne > 0)
			return isMersennePrime(d, mersenne);
	
		// Below each bound, the matching fixed set of bases is deterministic.
	
		if (n.compareTo(DIGIT_5) < 0)
			return isPrimeTest(d, DIGIT_5_ARRAY);
		else if (n.compareTo(DIGIT_6) < 0)
			return isPrimeTest(d, DIGIT_6_ARRAY);
		else if (n.compareTo(DIGIT_7) < 0)
			return isPrimeTest(d, DIGIT_7_ARRAY);
		else if (n.compareTo(DIGIT_9) < 0)
			return isPrimeTest(d, DIGIT_9_ARRAY);
		else if (n.compareTo(DIGIT_12) < 0)
			return isPrimeTest(d, DIGIT_12_ARRAY);
		else if (n.compareTo(DIGIT_13) < 0)
			return isPrimeTest(d, DIGIT_13_ARRAY);
		else {
			// Beyond the last bound the answer is probabilistic: trial division up to 41, then 78
			// bases. 2 and 3 are fixed and the rest are random table primes.
			final BigInteger maxTrialDivision = CalriraBigInteger.FORTY_ONE;
	
			if (isPrimeByTrialDivision(n, maxTrialDivision))
				return isStrongPseudoprimeRandom(n, 78);
			else
				return false;
		}
	}

	public static boolean isPrimeTest(BigInteger n, BigInteger[] bigTestPrimes) {
		BigInteger bl = bigTestPrimes[bigTestPrimes.length - 1];
		if (! isPrimeByTrialDivision(n, bl))
			return false;
	
		// A value with no factor up to the largest base and not above its square has no factor at
		// all, so the strong test is skipped. With bases ending at 11, that covers values up to
		// 121.
		bl = bl.multiply(bl);
		if (n.compareTo(bl) <= 0)
			return true;
	
		return isStrongPseudoprime(n, bigTestPrimes);
	}

	public static boolean isPrimeByTrialDivision(BigInteger n, BigInteger maxFactor) {
		if (! primesInitialized)
			calcPrimes();
	
		int len = primes.length;
	
		for (int i = 0; i < len; i++) {
			BigInteger bi = BigInteger.valueOf(primes[i]);
	
			// There is no square-root bound here; maxFactor alone limits the work.
			if (bi.compareTo(maxFactor) > 0)
				break;
			if (n.mod(bi).compareTo(CalriraBigInteger.ZERO) == 0)
				return false;
		}
	
		return true;
	}

	private static boolean isStrongPseudoprimeRandom(BigInteger n, int numRands) {
		BigInteger rands[] = randomBases(numRands);
	
		return isStrongPseudoprime(n, rands);
	}

	private static BigInteger[] randomBases(int count) {
		if (count < 2)
			count = 2;
	
		if (! primesInitialized)
			calcPrimes();
	
		BigInteger[] bases = new BigInteger[count];
	
		// Make first two agreed.
	
		bases[0] = CalriraBigInteger.TWO;
		bases[1] = CalriraBigInteger.THREE;
	
		int len = bigPrimes.length;
	
		int nextIndex = len - 1;
	
		for (int i = 2; i < count; i++) {
			// The offset of 2 keeps draws off indexes 0 and 1, which hold 2 and 3, already placed
			// first.
			int index = BuiltinFunctionSource.randomInt(nextIndex - 2 + 1) + 2;
			bases[i] = bigPrimes[index];
		}
	
		return bases;
	}

	public static boolean isStrongPseudoprime(BigInteger n, BigInteger[] bases) {
		BigInteger k = n.subtract(CalriraBigInteger.ONE);
		BigInteger d = k;
		int s = d.getLowestSetBit();
	
		if (s > 0)
			d = d.shiftRight(s);
	
		int len = bases.length;

		boolean tested = false;

		for (int i = 0; i < len; i++) {
			BigInteger a = bases[i];
			if ((a.compareTo(k)) > 0) {
				a = a.mod(n);

				if (a.equals(BigInteger.ZERO)) {
				    if (i == len-1)
				    	return true;
	
	    			continue;
  				}
			}
			
			BigInteger x = a.modPow(d, n);
			if (!x.equals(CalriraBigInteger.ONE) && !x.equals(k)) {
				// s counts the factors of two in n-1. With s of 1 no squaring can reach n-1, so a
				// base giving neither 1 nor n-1 proves n composite at once.
				if (1 >= s)
					return false;
	
				int r = 1;
	
				do {
					x = x.modPow(CalriraBigInteger.TWO, n);
					++r;
				} while ((r < s) && !x.equals(k));
	
				if (!x.equals(k))
				    return false;
			}

			tested = true;
		}
		return tested;
	}

	// Testing primality with an int.  This uses quick trial 
	// division.  It divides the tested number by each of 
	// the primes.
	
	public static boolean isPrimeByTrialDivision(final int n, int maxPrime) {
		int nsqrt = (int) Math.sqrt(n);
	
		if (! primesInitialized)
			calcPrimes();
	
		int len = primes.length;
	
		for (int i = 0; i < len; i++) {
			int bp = primes[i];
			if ((bp > nsqrt) || (bp > maxPrime))
					break;
	
			if ((n % bp) == 0)
				return false;
		}
	
		// No factor up to the limit, so assume
		// it is a prime.
	
		return true;
	}

	private synchronized static void calcPrimes() {
		// Might have entred monitor when primesInitialized just changed.
		// Check again.
		if (primesInitialized) 
			return;
	
		final int SIZE = SIEVE_SIZE-1;
		int i, j;
		// Marking starts at j*j since smaller multiples were already marked by smaller primes.
		// stop keeps j*j inside the table.
		int stop = (int) Math.sqrt(SIZE);
	
		primeSieve = new BitSet(SIEVE_SIZE);
	
		synchronized (primeSieve) {
			primeSieve.set(1);
	
			for (j = 2; j <= stop; j++) {
				if (primeSieve.get(j) == false) {
					int step = j;
					int start = j*j;
					for (i = start; i < SIZE+1; i += step)
						primeSieve.set(i);
				}
			}
	
			// Now, we can calculate the primes from the BitSet
			int totalPrimes = 0;
	
			// Counting first lets both arrays be allocated at their exact size.
			for (i = 2; i < SIZE+1; i++) {
				if (primeSieve.get(i) == false)
					totalPrimes++;
			}
	
			// Now overwrite the array list and add each prime.
			primes = new int[totalPrimes];
			bigPrimes = new BigInteger[totalPrimes];
	
			j = 0;
	
			for (i = 2; i < SIZE+1; i++) {
				if (primeSieve.get(i) == false) {
					// add i as a prime.
					primes[j] = i;  
					bigPrimes[j] = BigInteger.valueOf(i);
					j++;
				}
			}
		}
	
		// This is set last, after both arrays are filled, because the unsynchronized checks
		// elsewhere skip calcPrimes once it is true.
		primesInitialized = true;
	}
	
	/////////////////////////////////////////////////////////////////////////
	//
	//  Routines to detect perfect powers
	//
	/////////////////////////////////////////////////////////////////////////

	public static BigInteger detectPerfectPowers(BigInteger n, FactorList flist) {
		return detectMersenne(n, flist);
	}

	public static BigInteger detectMersenne(BigInteger n, FactorList flist) {
		int e = getMersenneExponent(n);
	
		// Only a Mersenne number with a composite exponent is split here. A prime exponent leaves
		// n to the later steps.
		if (e == 0)
			return n;
	
		if (isPrime(e))
			return n;
	
		FactorList elist = new FactorList();
	
		factor(e, elist);
	
		// Get smallest exponent.  
	
		FactorList.Factors smallest = elist.getSmallestFactor();
	
		try {
			int factor = smallest.getFactor().getInt();
			// 2^(e/p) - 1 divides 2^e - 1 whenever p divides e. For 63, e is 6 and p is 2, so 7 is
			// factored and 9 is left in n.
			e = e / factor;
			BigInteger mn = CalriraBigInteger.ONE.shiftLeft(e).subtract(CalriraBigInteger.ONE);
			factor(mn, flist);
			n = n.divide(mn);
		} catch (NotAnIntegerException ex) {
			// Notification only!?!?!!?!?!?!?
			Enumeration<FactorList.Factors> en = elist.getEnumeration();
			// Nothing is divided out on this path, and n is returned unchanged.
			while (en.hasMoreElements()) {
				FactorList.Factors next = en.nextElement();
	
				try {
					CalriraInteger f = next.getFactor();
					int factor = f.getInt();
					factor = e / factor;
					System.out.println("Reduced exponent " + factor);
				} catch (NotAnIntegerException ex2) {
					// We know that it must fit in an int!
				}
			}
		}
	
		return n;
	}

	public static int getMersenneExponent(BigInteger n) {
		int bl = n.bitLength();

		// 0 and 1 have bit length below 2 and never count as Mersenne numbers.
		if (bl < 2)
			return 0;

		if (n.bitCount() == bl)
			return bl;
		else
			return 0;
	}

	private static boolean isMersennePrime(BigInteger p, int e) {
		if (!isPrime(e))
			return false;
	
		// P = 2^e - 1, so number of iterations is e-2.
	
		BigInteger S = CalriraBigInteger.FOUR;
	
		for (int i = 2; i < e; i++) {
			S = S.modPow(CalriraBigInteger.TWO, p).subtract(CalriraBigInteger.TWO);
	
			// Subtracting 2 can go negative, so p is added back to keep S in 0..p-1. For p = 7,
			// one step gives 16 mod 7 = 2, minus 2 = 0, so 7 is prime.
			if ( S.signum() == -1 )
				S = S.add(p);
		}
	
		return (S.signum() == 0);
	}
	
	/////////////////////////////////////////////////////////////////////////
	//
	//  nextPrime implementation
	//
	/////////////////////////////////////////////////////////////////////////

	private synchronized static void initWheel() {
		if (wheelInitialized)
			return;
	
		int wvlen = wheelElements.length;
	
		int wlen = 1;
		for (int i = 0; i < wvlen; i++)
			wlen *= wheelElements[i];
	
		wheelSize = wlen;
		bigIntWheelSize = BigInteger.valueOf(wlen);
	
		// Flag all elements as "false" meaning they are possible primes
		wheelFlags = new BitSet(wlen);
	
		for (int i = 0; i < wlen; i++)
			wheelFlags.clear(i);  // 0
	
		// Start with smallest wheel element, and so forth
		for (int i = 0; i < wvlen; i++) {
			int wi = wheelElements[i];
	
			// Now mark off every Wi multiple as _not_ a possible prime
			for (int j = 0; j < wlen; j += wi)
				wheelFlags.set(j);  // 1
		}	
	
		// Count the elements that might be prime.
		int possIndex = 0;
		for (int i = 0; i < wlen; i++) {
			if (wheelFlags.get(i) == false)
				possIndex++;
		}

		// intWheelAddends[i] is the distance from residue i up to the next residue coprime to the
		// wheel, and intWheelSubtrahends[i] is the distance down to the previous one, wrapping
		// through zero. With the 210 wheel, addend 1 is 10 (reaching 11) and subtrahend 11 is 10
		// (back to 1).
		intWheelAddends = new int[wlen];
		bigIntWheelAddends = new BigInteger[wlen];
	
		intWheelSubtrahends = new int[wlen];
		bigIntWheelSubtrahends = new BigInteger[wlen];
	
		// Table 1 -  the last element of this table will be 2 since we know how
		// to handle the case of counting up anything after the last wheel.
	
		intWheelAddends[wlen-1] = 2;
		bigIntWheelAddends[wlen-1] = CalriraBigInteger.TWO;
	
		intWheelSubtrahends[0] = 1;
		bigIntWheelSubtrahends[0] = CalriraBigInteger.ONE;
	
		int whichAddend = 1;
	
		// For i=wlen-2 down to 0....
	
		for (int i = wlen - 2; i >= 0;  i--) {
			intWheelAddends[i] = whichAddend;
			bigIntWheelAddends[i] = BigInteger.valueOf(whichAddend);
	
			if (wheelFlags.get(i) == false) {
				// It's a possible prime, so reset the
				// addend distance.
				whichAddend = 1;
			} else {
				// Increase the current distance.
				whichAddend++;
			}
		}
	
		int whichSub = 2;
	
		for (int i = 1; i < wlen; i++) {
			intWheelSubtrahends[i] = whichSub;
			bigIntWheelSubtrahends[i] = BigInteger.valueOf(whichSub);
	
			if (wheelFlags.get(i) == false) {
				// It's a possible prime, so reset the
				// subtrahend distance.
				whichSub = 1;
			} else {
				// Increase the current distance.
				whichSub++;
			}
		}
	
		// Compute the argument at which we quit using the wheel and switch
		// to BigIntegers....
	
		largestWheelableInt = (Integer.MAX_VALUE - wlen) - 2;
	
		wheelInitialized = true;
	}

	/**
	 * n is an Integer, this will either be an int or BigInteger.
	 */
	public static CalriraInteger nextPrime(CalriraInteger n) {
		try {
			return nextPrime(n.getInt());
		} catch (NotAnIntegerException e) {
			return nextPrime(n.getBigInt());
		}
	}

	/**
	 * This routine takes an int argument.
	 */
	private static CalriraInteger nextPrime(final int n) {
	
		// Anything below 2, negatives included, gets 2.
		if (n < 2)
			return CalriraInt.TWO;
	
		if (n == 2)
			return CalriraInt.THREE;
	
		if (! primesInitialized)
			calcPrimes();
	
		if (! wheelInitialized)
			initWheel();
	
		if (n < wheelSize) {
			int nin = n;
	
			// Hand abbreviated version of isPrime here.
			if ((nin % 2) == 0)  // nin is even, so move to next number
				nin--;
	
			// An even start is moved down one so the first +2 lands on n+1. For 8 the candidates
			// run 9, then 11.
			do {
				nin += 2;
			} while (! isPrime(nin) );
	
			return CalriraInt.construct(nin);
		} else {
			int nin = n;
	
			do {
				// Switch to BigIntegers before the wheel could overflow.
				if (nin > largestWheelableInt)
					return nextPrime(BigInteger.valueOf(nin));

				// n is at least the wheel size here. Each step lands on the next value coprime to
				// 2, 3, 5 and 7, skipping values that cannot be prime.
				nin += intWheelAddends[nin % wheelSize];
			} while (! isPrime(nin) );
	
			return CalriraInt.construct(nin);
		}
	}

	private static CalriraInteger nextPrime(BigInteger n) {
		if (! primesInitialized)
			calcPrimes();
	
		if (! wheelInitialized)
			initWheel();
	
		// Values below the wheel size go back to the int overload.
		if (n.compareTo(bigIntWheelSize) < 0) {
			return nextPrime(n.max(BigInteger.ZERO).intValue());
		} else {
			BigInteger bin = n;
	
			do {
				int index = bin.mod(bigIntWheelSize).intValue();
				bin = bin.add(bigIntWheelAddends[index]);
			} while (! isPrime(bin) );
	
			return CalriraInteger.construct(bin);
		}
	}

	/////////////////////////////////////////////////////////////////////////
	//
	//  prevPrime implementation
	//
	/////////////////////////////////////////////////////////////////////////

	/**
	 * n is an Integer, this will either be an int or BigInteger.
	 */
	public static Expression previousPrime(CalriraInteger n) {
		try {
			return previousPrime(n.getInt());
		} catch (NotAnIntegerException e) {
			return previousPrime(n.getBigInt());
		}
	}

	private static Expression previousPrime(final int n) {
		// No prime lies below 2, so n up to 2 yields undef.
		if (n <= 2)
			return UndefExpression.UNDEF;
	
		if (n == 3)
			return DimensionlessUnitExpression.TWO;
	
		if (! primesInitialized)
			calcPrimes();
	
		if (! wheelInitialized)
			initWheel();
	
		int nin;
	
		if (n < wheelSize) {
			// Hand abbreviated version of isPrime here.
			nin = n;
	
			if ((nin % 2) == 0)  // nin is even, so move to next higher number
				nin++;
	
			// An even start is moved up one so the first -2 lands on n-1. For 10 the candidates
			// run 9, then 7.
			do {
				nin -= 2;
			} while (! isPrime(nin) );
	
			return DimensionlessUnitExpression.construct(nin);
		} else {
			// Use wheel code.
			nin = n;
	
			do {
				// Each step lands on the previous value coprime to 2, 3, 5 and 7.
				nin -= intWheelSubtrahends[nin % wheelSize];
			} while (! isPrime(nin) );
	
			return DimensionlessUnitExpression.construct(nin);
		}
	}

	private static Expression previousPrime(BigInteger n) {
		if (! primesInitialized)
			calcPrimes();
	
		if (! wheelInitialized)
			initWheel();
	
		if (n.compareTo(bigIntWheelSize) < 0) {
			return previousPrime(n.max(BigInteger.ZERO).intValue());
		} else {
			BigInteger bin = n;
	
			do {
				int index = bin.mod(bigIntWheelSize).intValue();
				bin = bin.subtract(bigIntWheelSubtrahends[index]);
			} while (! isPrime(bin) );
	
			return DimensionlessUnitExpression.construct(bin);
		}
	}
}
