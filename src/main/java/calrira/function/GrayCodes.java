/*
 * Converts integers between plain binary and reflected binary Gray code, for int, BigInteger and
 * CalriraInteger values; the CalriraInteger forms use int arithmetic when the value fits and
 * BigInteger otherwise.
 */
package calrira.function;

import calrira.errors.NotAnIntegerException;
import calrira.numeric.CalriraInt;
import calrira.numeric.CalriraInteger;

import java.math.BigInteger;

/**
 * These are reference algorithms for computing Gray codes.
 */
public class GrayCodes {
	public static CalriraInteger binaryToGray(CalriraInteger b) {
		CalriraInteger result;
		try {
			result = CalriraInteger.construct(binaryToGray(b.getInt()));
		} catch (NotAnIntegerException e) {
			result = CalriraInt.construct(binaryToGray(b.getBigInt()));
		}
		return result;
	}

	public static int binaryToGray(int b) {
		// Each Gray bit is the XOR of two neighbouring binary bits; 6 (110) gives 110^011 = 101,
		// which is 5.
		return (b >>> 1) ^ b;
	}

	public static BigInteger binaryToGray(BigInteger b) {
		return b.xor(b.shiftRight(1));
	}

	public static CalriraInteger grayToBinary(CalriraInteger b) {
		CalriraInteger result;
		try {
			result = CalriraInteger.construct(grayToBinary(b.getInt()));
		} catch (NotAnIntegerException e) {
			result = CalriraInt.construct(grayToBinary(b.getBigInt()));
		}
		return result;
	}

	public static int grayToBinary(int g) {
		// The inverse XORs together every right shift of g; 5 (101) gives 101^010^001 = 110, which
		// is 6.
		int h = g >>> 1;

		while (h != 0) {
			g ^= h;
			h >>>= 1;
		}

		return g;
	}

	public static BigInteger grayToBinary(BigInteger g) {
		BigInteger h = g.shiftRight(1);

		while (h.signum() > 0) {
			g = g.xor(h);
			h = h.shiftRight(1);
		}

		return g;
	}
}
