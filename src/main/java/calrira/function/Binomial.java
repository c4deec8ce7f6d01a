package calrira.function;

import calrira.errors.NotAnIntegerException;
import calrira.numeric.CalriraInt;
import calrira.numeric.CalriraInteger;
import calrira.numeric.RealMath;

import java.math.BigInteger;

/**
 * A class for calculating binomial coefficients C(n,k).
 */
public class Binomial {

    // Given two CalriraIntegers, return the value C(n,k) = binomial =
    // n!/((n-k)!k!).
    public static CalriraInteger binomial( final CalriraInteger n,
                                         final CalriraInteger k )
    {
        try {
            // getInt throws NotAnIntegerException when a value does not fit an int; that case is
            // handled below with BigIntegers.
            return binomial( n.getInt(), k.getInt() );
        } catch ( NotAnIntegerException nie ) {
            // Too big for ints; use BigIntegers.
            final BigInteger bigN = n.getBigInt();
            final BigInteger bigK = k.getBigInt();
            // C(n, k) is zero when k exceeds n.
            if ( bigN.compareTo( bigK ) < 0 ) {
                return CalriraInt.ZERO;
            }

            // Use the smaller of k and n-k.
            BigInteger k2 = bigN.subtract( bigK );
            // Loops only min(k, n-k) times; C(100, 97) runs as C(100, 3).
            if ( bigK.compareTo( k2 ) <= 0 ) {
                k2 = bigK;
            }

            return CalriraInteger.construct( binomial( bigN, k2, BigInteger.ONE, BigInteger.ONE ) );
        }
    }


    // Given two machine-precision integers n and k, return the value
    // C(n,k) = binomial = n!/((n-k)!k!).
    public static CalriraInteger binomial( int n, int k )
    {
        // Strength reduce this case.
        if ( n < k ) {
            return CalriraInt.ZERO;
        }

        // Efficiency hack: choose the smaller of k and n-k.
        int m = n - k;
        if ( m < k ) k = m;

        // Up to 32 steps use the long loop; larger k goes through factorials.
        if ( k <= 32 ) {
            long o = 1;

            // Multiply by the descending n and divide by the ascending i
            // in sequence, staying in longs while the result fits.
            for ( int i = 1; i <= k; i++ ) {
                o *= n;
                // The division is always exact: after step i, o equals C(original n, i). For C(5,
                // 2): o = 5, then 5*4/2 = 10.
                o /= i;

                n--;

                // Watch for overflow
                if ( Long.MAX_VALUE / o < n ) {
                    // If the next step would overflow, continue with
                    // BigIntegers from the current state.
                    return CalriraInteger.construct( binomial( BigInteger.valueOf( n ),
                                                             BigInteger.valueOf( k ),
                                                             BigInteger.valueOf( o ),
                                                             BigInteger.valueOf( i + 1 ) ) );
                }
            }

            return CalriraInteger.construct( o );
        } else {
            return binomialSplit( n, k );
        }
    }


    // Return n!/((n-k)!.k!), or zero if n < k.
    private static CalriraInteger binomialSplit( int n, int k ) {
        if ( n < k ) {
            return CalriraInt.ZERO;
        }

        // Take advantage of the symmetry
        // binomial(N,k) = binomial(N,N-k), so choose the larger of N-k and k.
        final int c = n - k;

        // After this, k is max(k, n-k) and n-k is the smaller of the two; the symmetry leaves the
        // result unchanged.
        if ( k < c ) {
            k = c;
        }

        return RealMath.divInts( Factorial.factorialRatio( n, k ),
                                 Factorial.factorial( n - k ) );
    }


    // The real work.
    private static BigInteger binomial( BigInteger n, BigInteger k, BigInteger result,
                                 BigInteger start )
    {
        // k is inclusive, and each division is exact for the same reason as in the long loop.
        for ( BigInteger i = start; i.compareTo( k ) <= 0; i = i.add( BigInteger.ONE ) ) {
            // Current result times N, taken from the descending sequence.
            final BigInteger r = result.multiply( n );
            // Decrement the descending sequence term.
            n = n.subtract( BigInteger.ONE );

            // Divide by the running sequence term.
            result = r.divide( i );
        }

        return result;
    }

}
