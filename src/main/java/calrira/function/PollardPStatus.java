/*
 * Groups three mutable public fields: a counter i starting at one, and m and c starting at two.
 */
package calrira.function;

import calrira.numeric.CalriraBigInteger;

import java.math.BigInteger;

class PollardPStatus {
    public int i = 1;
    public BigInteger m = CalriraBigInteger.TWO;
    public BigInteger c = CalriraBigInteger.TWO;
}
