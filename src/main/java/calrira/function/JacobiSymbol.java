/*
 * Computes the Jacobi symbol (a/n), which is -1, 0 or 1, for a positive odd n. It uses int
 * arithmetic when both values fit and BigInteger otherwise. Both versions run the same loop, which
 * strips factors of two and swaps the two arguments by reciprocity.
 */
package calrira.function;

import calrira.errors.NotAnIntegerException;
import calrira.expr.InvalidArgumentException;
import calrira.numeric.CalriraBigInteger;
import calrira.numeric.CalriraInteger;

import java.math.BigInteger;

/**
 * Methods for calculating the Jacobi symbol.
 */
public class JacobiSymbol
{
	/** Calculate the Jacobi symbol "a/n".
	*/
	public static int jacobiSymbol(CalriraInteger a, CalriraInteger n)
						throws InvalidArgumentException
	{
		int result = 0;

		try
		{
			result = jacobiSymbol(a.getInt(),n.getInt());
		} catch (NotAnIntegerException nai)
		{
			result = jacobiSymbol(a.getBigInt(),n.getBigInt());
		}

		return result;
	}

	public static int jacobiSymbol(int a, int n)
						throws InvalidArgumentException
	{
		if (n <= 0 || (n&1)!=1)
		{
			throw new InvalidArgumentException(
				"Second argument to JacobiSymbol[a,n] must be a positive, odd integer.  Value was "+n,
																	null);
		}
		
		int t, r = a % n;
		int result = 1;
		
		// Java's % keeps the sign of a, so a negative remainder is moved into the range 0..n-1.
		if (r < 0) {
			r = r + n;
		}

		while(r != 0) {
			t = r;
			while((t&1) == 0) {
				t = t/2;
				// Each factor of two taken from t flips the sign when n is 3 or 5 mod 8.
				if((n % 8 == 3) || (n % 8 == 5)) {
					result = -result;
				}
			}
			// Swapping t and n flips the sign only when both are 3 mod 4.
			if((n%4 == 3) && (t%4 == 3)) {
				result = -result;
			}
			r = n % t;
			n = t;
		}

		// If n ends at a value other than 1, a and n share a factor and the result is 0. For
		// (2/7), t halves to 1, and since 7 mod 8 is 7 there is no flip; n then becomes 1, so the
		// result is 1.
		return n == 1 ? result : 0;
	}

	public static int jacobiSymbol(BigInteger a, BigInteger n)
						throws InvalidArgumentException
	{
		if (n.compareTo(CalriraBigInteger.ZERO) <= 0 || !n.testBit(0))
		{
			throw new InvalidArgumentException(
				"Second argument to JacobiSymbol[a,n] must be a positive, odd integer.  Value was "+n,
																	null);
		}
		
		// BigInteger.mod is never negative, so no sign adjustment is needed here.
		BigInteger t, r = a.mod(n);
		int result = 1;

		while(r.compareTo(CalriraBigInteger.ZERO) != 0) {
			t = r;
			while(!t.testBit(0)) {
				t = t.shiftRight(1);
				BigInteger mod8 = n.mod(CalriraBigInteger.EIGHT);
				if(mod8.compareTo(CalriraBigInteger.THREE) == 0
							|| mod8.compareTo(CalriraBigInteger.FIVE) == 0) {
					result = -result;
				}
			}
			if(n.mod(CalriraBigInteger.FOUR).compareTo(CalriraBigInteger.THREE) == 0
						&& t.mod(CalriraBigInteger.FOUR).compareTo(CalriraBigInteger.THREE) == 0) {
				result = -result;
			}
			r = n.mod(t);
			n = t;
		}

		return n.compareTo(CalriraBigInteger.ONE) == 0 ? result : 0;
	}

}
