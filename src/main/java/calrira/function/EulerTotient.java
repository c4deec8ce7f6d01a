package calrira.function;

import calrira.errors.NotAnIntegerException;
import calrira.numeric.CalriraInt;
import calrira.numeric.CalriraInteger;
import calrira.numeric.Numeric;
import calrira.numeric.NumericException;
import calrira.numeric.NumericMath;

import java.util.Enumeration;

/** This class knows how to calculate Euler's totient of an integer.
 */

public class EulerTotient {

	/** Calculate Euler's totient of the passed in integer.
	 * 
	 * Uses the product formula:  Phi(n) = n * Product( 1 - 1/p) for each unique
	 * prime factor of n.
	 */
	
	public static Numeric eulerTotient( CalriraInteger c ) throws NumericException
	{
		// Starts from n and is multiplied by (1 - 1/p) once per distinct prime. For example, 12 =
		// 2^2 * 3 gives 12 * 1/2 * 2/3 = 4.
		Numeric totient = c;

		// The totient of 1 is 1.
		try {
			// Returns early for 1, so 1 is never passed to the factoring loop below.
			if ( NumericMath.getIntegerValue( c ) == 1 ) {
				return CalriraInt.ONE;
			}
		} catch ( NotAnIntegerException nae ) {
			// Not representable as an int, so it can't be 1.
		}
		
		Numeric tempValue;
		FactorList.Factors tempFactors;
		
		for ( Enumeration<FactorList.Factors> e = Factor.factorToFactorList( c ).getEnumeration(); 
				e.hasMoreElements(); ) {
			// p = prime factor.
			tempFactors = e.nextElement();
			// Only the prime matters here. A factor's power is ignored, so a repeated prime
			// contributes once.
			tempValue = 
				//1 - 1 / p
				NumericMath.subtract( CalriraInt.ONE, 
					NumericMath.divide( CalriraInt.ONE, 
					tempFactors.getFactor() 
				)
			); 
			
			totient = NumericMath.multiply( totient, tempValue );
		}
		return totient;
	}

}
