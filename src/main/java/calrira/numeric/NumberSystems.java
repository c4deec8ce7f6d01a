package calrira.numeric;

import calrira.expr.InvalidArgumentException;
import calrira.text.StringUtils;

import java.math.BigInteger;

/**
 * Provides functionality to handle large integral numbers in various
 * numbering systems.  For now, this only provides functionality to parse
 * Devanagari numbers.
 * 
 */
public class NumberSystems {
    /**
     * Unicode Devanagari digits are consecutive from this code point, so subtracting it gives a
     * digit's value.
     */
    public static final char DEVANAGARI_ZERO = 0x966;

    
    
    public static CalriraInteger parseDevanagariInt(final String integerString) throws InvalidArgumentException {
        // Fewer than 10 digits means at most 999,999,999, which fits in an int. Longer strings are
        // parsed as a BigInteger.
        final int length = StringUtils.length(integerString);

        // If it's less than 10 characters, the range is within
        // [0, 999999999] (nine digits), which is within range of integers.
        
        if (length >= 10) {
            // Do parsing that may result in a large BigInteger.
            return CalriraInteger.construct(parseDevanagariIntBig(integerString));
        } else {
            return CalriraInteger.construct(parseDevanagariIntSmall(integerString));
        }
    }


    private static int parseDevanagariIntSmall(final String integerString) 
        throws InvalidArgumentException {

        final int length = StringUtils.length(integerString);

        int result = 0;

        // Steps by code points, not chars, so each digit is counted once.
        for (int i = 0; i < length; i = StringUtils.offsetByCodePoints(integerString, i, 1)) {
            // Shifts one decimal place per digit. Example: digits 1 then 2 give 1*10 + 2 = 12.
            result = result * 10 + digitAt(integerString, i);
        }
        
        return result;
    }


    /**
     * To make this more efficient, we should consider doing several chunks.  If we do
     * two, we should be able to handle from 17 to 21 digits without using a BigInteger,
     * if my calculations are correct.
     */
    private static BigInteger parseDevanagariIntBig(final String integerString) 
        throws InvalidArgumentException {

        final int length = StringUtils.length(integerString);

        BigInteger result = BigInteger.ZERO;

        for (int i = 0; i < length; i = StringUtils.offsetByCodePoints(integerString, i, 1)) {
            // The same per-digit step in BigInteger, so length is not limited.
            result = result.multiply(BigInteger.TEN).add(BigInteger.valueOf(digitAt(integerString, i)));
        }
        
        return result;
    }
    
    /**
     * The value of the Devanagari digit at index i, or an InvalidArgumentException for any other
     * character.
     */
    private static int digitAt(final String integerString, final int i) throws InvalidArgumentException {
        final int digit = StringUtils.codePointAt(integerString, i) - DEVANAGARI_ZERO;
        if (digit < 0 || digit > 9) {
            throw new InvalidArgumentException("Not a Devanagari digit in: " + integerString, null);
        }
        return digit;
    }
}
