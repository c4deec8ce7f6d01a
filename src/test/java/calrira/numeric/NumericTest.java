/*
 * Checks number types, operator precedence, output formatting and math functions by comparing the
 * interpreter's printed results. JUnit 4 builds a new instance for each test method, so every test
 * starts with a fresh Interpreter. Tests that change global display or precision settings restore
 * them in finally, so a failed check does not leave them changed.
 */
package calrira.numeric;

import calrira.Interpreter;

import org.junit.Test;

/** Numbers, operators, output forms and math functions, through the interpreter. */
public class NumericTest {
    private final Interpreter in = new Interpreter();

    @Test
    public void numberKinds() throws Exception {
        // 2^200 stays an exact integer of 61 digits.
        in.check("1606938044258990275541962092341162602522202993782792835301376", "2^200");
        // Integer division gives an exact rational reduced to lowest terms: -6/4 becomes -3/2,
        // shown with its decimal value.
        in.check("-3/2 (exactly -1.5)", "-6/4");
        // (3+4i)(1+2i)/5 = (-5+10i)/5 = -1+2i.
        in.check("( -1 + 2 i )", "(3+4i)/(1-2i)");
        // The product interval spans the extremes of the four bound products -2, 5, -6 and 15,
        // which gives [-6, 15].
        in.check("[-6, 15]", "new interval[1, 3] * new interval[-2, 5]");
        // Negating Integer.MIN_VALUE gives 2147483648 rather than wrapping around.
        in.check("2147483648", "-(-2147483648)");
        in.check("0.33333333333333333333", "1/3.");
        // Floating results keep a trailing dot, even when whole, and 1.5 hour converts to 90
        // minutes.
        in.check("[1., 90., 0.66666666666666666667, 1.]", "[7.0/7, 1.5 hour -> minute, 2.0/3, 1/7 * 7.0]");
        try {
            in.eval("setPrecision[5]");
            in.check("0.33333", "1/3.");
        } finally {
            in.eval("setPrecision[20]");
        }
    }

    @Test
    public void operators() throws Exception {
        // Unary minus binds looser than ^, ^ is right-associative (2^(3^2) = 512), and
        // juxtaposition multiplies (2·3·4 = 24).
        in.check("-4", "-2^2");
        in.check("512", "2^3^2");
        in.check("24", "2 3 4");
        // mod takes the sign of the divisor, so -10 mod 3 = 2. div rounds down, so -7 div 2 =
        // floor(-3.5) = -4.
        in.check("2", "-10 mod 3");
        in.check("-4", "-7 div 2");
        in.check("-120", "-5!");
        // The superscript digits ²³ are read as the exponent 23, and 2^23 = 8388608.
        in.check("8388608", "2²³");
        in.check("-1", "3 <=> 4");
        in.check("true", "1 m conforms 1 ft");
        in.check("true", "false implies true");
        in.check("false", "true xor true");
    }

    @Test
    public void outputForms() throws Exception {
        // 1 mile = 1.609344 km, which shows as 1.609 at 4 significant digits.
        in.check("1.609 km", "formatSig[1 mile, \"km\", 4]");
        in.check("1.23E-4", "formatSig[0.000123456, 1, 3]");
        in.check("3.142", "formatFix[pi, 1, 3]");
        in.check("5.00E-1", "formatSci[0.5, 1, 3]");
        // 0.99996 rounds up to 1.00 at 3 significant digits, and the exponent is dropped.
        in.check("1.00", "formatSci[0.99996, 1, 3]");
        // Engineering form keeps exponents at multiples of 3. 0.000123456 becomes 123E-6, and
        // 12345 becomes 12.35E+3.
        in.check("123E-6", "formatEng[0.000123456, 1, 3]");
        in.check("12.35E+3", "formatEng[12345, 1, 4]");
        in.check("1/3 m", "inputForm[1/3 m]");
        in.check("\"h\\u00e9\"", "inputForm[\"h\u00e9\"]");
        in.check("\"h\u00e9\"", "inputFormUnicode[\"h\u00e9\"]");
        // An unknown formatter name falls back to the default form.
        in.check("1 m (length)", "format[1 m, \"NoSuchFormatter\"]");
        try {
            in.eval("setEngineering[true]; rationalAsFloat[true]; setImaginarySymbol[\"j\"]");
            // With engineering form on, 1e10 shows as 10E+9. rationalAsFloat prints 1/3 as a
            // float, and "j" replaces "i" for imaginary parts.
            in.check("10E+9", "1e10");
            in.check("0.33333333333333333", "1/3");
            in.check("( 3 + 4 j )", "3+4i");
        } finally {
            in.eval("setEngineering[false]; rationalAsFloat[false]; setImaginarySymbol[\"i\"]");
        }
    }

    @Test
    public void mathFunctions() throws Exception {
        in.check("0.5", "sin[30 degrees]");
        // The two-argument arctan of (-1, -1) is -135 degrees, and the trailing digits come from
        // floating-point pi.
        in.check("-135.00000000000000408", "arctan[-1, -1] -> degrees");
        in.check("3", "log[8, 2]");
        in.check("2 i", "sqrt[-4]");
        in.check("4 m (length)", "sqrt[16 m^2]");
        // ceil with a second argument rounds up to a multiple of it, so ceil[17, 5] = 20.
        in.check("[-3, 20]", "[floor[-2.7], ceil[17, 5]]");
        // 360 = 2³ · 3² · 5, given as base and exponent pairs.
        in.check("[[2, 3], [3, 2], [5, 1]]", "factor[360]");
        in.check("[true, 97, 12, 6, 126410606437752, 190569292]",
              "[isPrime[2^127-1], previousPrime[100], eulerTotient[36], gcd[-12, 18], binomial[50, 25], partitionCount[100]]");
        // 12 AND 10 = 8, and NAND is its complement, -9. The Gray code of 5 is 5 XOR (5 >> 1) = 7.
        in.check("[8, -9, 1024, 7]", "[bitAnd[12, 10], bitNand[12, 10], shiftLeft[1, 10], binaryToGray[5]]");
        // parseInt with a string of digits uses it as the alphabet, so "101" over "01" is 5.
        in.check("[ff, 255, 5]", "[newToString[255, 16], parseInt[\"ff\", 16], parseInt[\"101\", \"01\"]]");
        in.check("[10.0, ( -2.0 + 2.0 i ), -2.0, ( -1.9999999999999998 - 2.0 i )]", "FFT[[1, 2, 3, 4]]");
        in.check("[[10.0, -2.0], [-4.0, 0.0]]", "FFT[[[1, 2], [3, 4]]]");
        // A fixed seed makes the random sequence repeatable.
        in.check("[0, 3, 8]", "randomSeed[42]; [random[10], random[10], random[10]]");
        // The mignitude of an interval that contains 0 is 0.
        in.check("[5, 5 m (length), 5, 0]",
              "[magnitude[-5], mignitude[-5 m], magnitude[new interval[-5, 3]], mignitude[new interval[-3, 2]]]");
    }

    /** Integer.MIN_VALUE cannot be negated as an int. */
    @Test
    public void gcdOfMinInt() throws Exception {
        // The gcd of two equal Integer.MIN_VALUE values is its magnitude, 2147483648, which does
        // not fit in an int.
        in.check("[2, 2147483648]", "[gcd[-2147483648, 6], gcd[-2147483648, -2147483648]]");
    }

    /** A negative factor swaps the bounds and their rounding; a main value outside is dropped. */
    @Test
    public void intervalEdgeCases() throws Exception {
        // 1.1 × -1/3 ≈ -0.3667 and 2.3 × -1/3 ≈ -0.7667, so the bounds swap places.
        in.check("[-0.76666666666666666666, -0.36666666666666666666]",
              "new interval[1.1, 2.3] * -0.33333333333333333333");
        // The intersection is [3, 5]. The main value 2 of the first interval falls outside it and
        // is dropped.
        in.check("[3, 5]", "intersection[new interval[1, 2, 5], new interval[3, 6]]");
    }

    /** Zero divided by the very same zero object is not one. */
    @Test
    public void zeroByZero() {
        in.fails("formatFix[0, 0, 2]", "divide by zero");
    }

    @Test
    public void errorPaths() {
        in.fails("1/0", "divide by zero");
        in.fails("(-3)!", "non-negative integer");
        in.fails("sin[1 m]", "radian");
        in.fails("factor[10.5]", "must be an integer");
        in.fails("DFT[[]]", "non-empty list");
    }

    @Test
    public void zeroAndNegativesAreNotPrime() throws Exception {
        in.check("[false, false, false]", "[isPrime[0], isPrime[-7], isPrime[1]]");
    }

    /**
     * The timeout makes a non-terminating conversion of a negative number fail instead of hanging
     * the build.
     */
    @Test(timeout = 60000)
    public void grayCodeOfNegative() throws Exception {
        in.check("-5", "binaryToGray[grayToBinary[-5]]");
    }
}
