package calrira.numeric;

import calrira.expr.InvalidArgumentException;
import calrira.text.StringUtils;

import java.math.BigInteger;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Performs conversion of integral numbers between string and BigInteger
 * representations with different bases/alphabets.
 *
 */
public class BaseConverter {
  // Numbers with a bitLength() at or below this are converted directly
  // instead of being split recursively.
  public static final int SCHOENHAGE_BASE_CONVERSION_THRESHOLD = 319;

  /**
   * Strings shorter than this go straight to the BigInteger constructor. Longer ones are split in
   * half recursively by parseIntRecursive.
   */
  public static final int PARSE_INT_THRESHOLD = 1280;

  /**
   * Set only in the static initializer. When true, toString(BigInteger, int) skips the recursive
   * split and calls BigInteger.toString directly.
   */
  private static boolean hasFastToString = false;

  private static final double LOG_TWO = Math.log(2);

  // Maps alphabets into hashtables of characters to BigInteger values.
  private static Hashtable<String, Hashtable<Integer, BigInteger>> alphabetTable = null;

  /**
   * Lazily built cache mapping each alphabet string to its array of code points.
   */
  private static Hashtable<String, int[]> codePointsTable = null;

  // For each radix, holds radix^(2^n) at index n.  Entries are computed on
  // demand by getRadixConversionCache.
  private static Vector<Vector<BigInteger>> radixConversionCache;

  // Cached value of logs
  private static final Vector<Double> logCache;

  public static String toString(final BigInteger i, int radix) {
    if (hasFastToString)
      return i.toString(radix);
    else
      return recursiveToString(i, radix);
  }

  /**
   * Large values are converted by dividing them recursively into halves. Smaller ones use
   * BigInteger.toString.
   */
  public static String recursiveToString(final BigInteger i, int radix) {
    String result;

    if (i.bitLength() <= SCHOENHAGE_BASE_CONVERSION_THRESHOLD)
      result = i.toString(radix);
    else {
      StringBuffer s = new StringBuffer();
      final int signum = i.signum();

      // Always convert the absolute value; the sign is added afterwards.
      toString(signum < 0 ? i.negate() : i, s, radix, 0);

      // Prepend the minus sign if necessary.
      if (signum < 0)
        s.insert(0, "-");

      result = s.toString();
    }

    return result;
  }

  static {
    // The size is set so each radix can be used directly as an index. Slots below MIN_RADIX stay
    // null.
    radixConversionCache = new Vector<Vector<BigInteger>>(Character.MAX_RADIX + 1);
    radixConversionCache.setSize(Character.MAX_RADIX + 1);

    logCache = new Vector<Double>(Character.MAX_RADIX + 1);
    logCache.setSize(Character.MAX_RADIX + 1);


    for (int i = Character.MIN_RADIX; i <= Character.MAX_RADIX; i++) {
      radixConversionCache.setElementAt(new Vector<BigInteger>(1), i);
      // Entry 0 is radix^(2^0), which is the radix itself. Later entries are squared from it.
      radixConversionCache.elementAt(i).addElement(BigInteger.valueOf(i));

      logCache.setElementAt(new Double(Math.log(i)), i);
    }

    // On Kaffe, use the VM's own BigInteger.toString.
    final String vmName = System.getProperty("java.vm.name");
    if (null != vmName) {
      if ((-1 != vmName.indexOf("Kaffe"))
          || (-1 != vmName.indexOf("kaffe"))) {
        hasFastToString = true;
      }
    }

    // Java 1.8 and later versions also use the VM's own BigInteger.toString.
    final String javaVersion = System.getProperty("java.version");
    if (null != javaVersion) {
      // The "1.x" forms may match anywhere in the version string. The later major numbers must
      // begin it.
      if ((-1 != javaVersion.indexOf("1.8")) ||
          (-1 != javaVersion.indexOf("1.9")) ||
          (-1 != javaVersion.indexOf("1.10")) ||
          (0 == javaVersion.indexOf("9")) ||
          (0 == javaVersion.indexOf("10")) ||
          (0 == javaVersion.indexOf("11")) ||
          (0 == javaVersion.indexOf("12")) ||
          (0 == javaVersion.indexOf("13")) ||
          (0 == javaVersion.indexOf("14")) ||
          (0 == javaVersion.indexOf("15")) ||
          (0 == javaVersion.indexOf("16")) ||
          (0 == javaVersion.indexOf("17"))
      ) {
        hasFastToString = true;
      }
    }
  }

  // Appends the digits of the non-negative i to s.  o is the number of
  // digits this part must fill; missing digits are written as leading
  // zeros, except at the very start of the output.
  private static void toString(final BigInteger i, StringBuffer s, final int radix, final int o)
  {
    final int bits = i.bitLength();

    if (bits <= SCHOENHAGE_BASE_CONVERSION_THRESHOLD) {
      final String digits = i.toString(radix);

      // Pad with leading zeros to fill the required width.
      if ((digits.length() < o) && (s.length() > 0)) {
        for (int i2 = digits.length(); i2 < o; i2++) {
          s.append('0');
        }
      }

      s.append(digits);
    } else {
      // Split at radix^(2^n), which is roughly half of the digits.
      final int n = (int) Math.round(Math.log((bits * LOG_TWO) / getLogCache(radix)) / LOG_TWO - 1);
      final BigInteger[] array =
          i.divideAndRemainder(getRadixConversionCache(radix, n));

      // 1<<n is the number of digits the lower part must fill.
      final int j = 1 << n;

      // The high part must be appended before the low part because s is built left to right. At
      // the top level o - j is negative, so the high part is never padded.
      toString(array[0], s, radix, o - j);
      // The remainder is below radix^j, so it has at most j digits. Any shortfall becomes leading
      // zeros.
      toString(array[1], s, radix, j);
    }
  }


  public static String toString(final CalriraInteger i, String alphabet, String minusSign) throws InvalidArgumentException {

    // The cast relies on isInt() being true only for CalriraInt values.
    if (i.isInt()) {
      return BaseConverter.toString(((CalriraInt) i).getInt(), alphabet, minusSign);
    } else {
      return BaseConverter.toString(i.getBigInt(), alphabet, minusSign);
    }
  }

  public static String toString(int i, String alphabet, String minusSign) throws InvalidArgumentException {
    // Negating MIN_VALUE overflows back to itself, so the negation below would leave it negative.
    if (i == Integer.MIN_VALUE) {
      // Special case.  Handle via BigInteger
      return BaseConverter.toString(BigInteger.valueOf(i), alphabet, minusSign);
    }

    boolean negative = false;
    StringBuffer s = new StringBuffer();

    if (i < 0) {
      negative = true;
      i = -i;
    }

    final int radix = StringUtils.length(alphabet);

    int[] codePoints = getCodePoints(alphabet);

    // The do-while makes zero produce one digit, the alphabet's first character. Digits come out
    // least significant first and are reversed afterwards.
    do {
      final int d2 = i % radix;
      i /= radix;

      StringUtils.appendCodePoint(s, codePoints[d2]);

    } while (i > 0);

    if (negative)
      return minusSign + s.reverse();
    else
      return new String(s.reverse());
  }


  public static String toString(final BigInteger i, String alphabet, String minusSign) throws InvalidArgumentException
  {
    return recursiveToString(i, alphabet, minusSign);
  }

  public static String recursiveToString(final BigInteger i, String alphabet, String minusSign) throws InvalidArgumentException
  {
    String result;

    if (i.bitLength() <= SCHOENHAGE_BASE_CONVERSION_THRESHOLD) {
      result = i.signum() < 0 ? minusSign + baseToString(i.negate(), alphabet) : baseToString(i, alphabet);
    } else {
      StringBuffer s = new StringBuffer();
      final int signum = i.signum();

      // Always convert the absolute value; the sign is added afterwards.
      toString(signum < 0 ? i.negate() : i, s, alphabet, 0);

      // Prepend the minus sign if necessary.
      if (signum < 0)
        result = minusSign + s;
      else
        result = s.toString();
    }

    return result;
  }

  // Appends the digits of the non-negative i to s using the given alphabet.
  // o is the number of digits this part must fill; missing digits are
  // written as the alphabet's first character, except at the very start of
  // the output.
  private static void toString(final BigInteger i, StringBuffer s, String alphabet, final int o)
  throws InvalidArgumentException {
    final int bits = i.bitLength();

    if (bits <= SCHOENHAGE_BASE_CONVERSION_THRESHOLD) {
      final String digits = baseToString(i, alphabet);

      // Pad with the zero digit to fill the required width.
      if ((StringUtils.length(digits) < o) && (s.length() > 0)) {
        // The alphabet's first code point serves as the zero digit.
        String zeroChar = StringUtils.makeStringFromCodePoint(StringUtils.codePointAt(alphabet, 0));
        for (int i2 = StringUtils.length(digits); i2 < o; i2++) {
          s.append(zeroChar);
        }
      }

      s.append(digits);
    } else {
      int radix = StringUtils.length(alphabet);
      // Split at radix^(2^n), which is roughly half of the digits.
      final int n = (int) Math.round(Math.log((bits * LOG_TWO) / getLogCache(radix)) / LOG_TWO - 1);
      final BigInteger[] array =
          i.divideAndRemainder(getRadixConversionCache(radix, n));

      // 1<<n is the number of digits the lower part must fill.
      final int j = 1 << n;

      toString(array[0], s, alphabet, o - j);
      toString(array[1], s, alphabet, j);

    }
  }

  private static String baseToString(final BigInteger i, String alphabet) throws InvalidArgumentException {
    StringBuffer s = new StringBuffer();
    boolean negative = false;
    BigInteger i2 = i;

    if (i2.signum() < 0) {
      negative = true;
      i2 = i2.negate();
    }

    BigInteger radix = BigInteger.valueOf(StringUtils.length(alphabet));

    int[] codePoints = getCodePoints(alphabet);

    // The do-while makes zero produce one digit, the alphabet's first character.
    do {
      BigInteger[] x = i2.divideAndRemainder(radix);
      i2 = x[0];
      int digit = x[1].intValue();

      StringUtils.appendCodePoint(s, codePoints[digit]);
    } while (i2.compareTo(BigInteger.ZERO) > 0);

    if (negative) {
      s.append("-");
    }

    return (s.reverse().toString());
  }

  // Caches the code points of each alphabet.  Maps alphabet string
  // to code point array.
  // This is initialized lazily and never canned.
  private static synchronized int[] getCodePoints(String alphabet) {
    if (codePointsTable == null) {
      codePointsTable = new Hashtable<String, int[]>();
    }

    // Check if we have the value in cache.
    int[] result = codePointsTable.get(alphabet);
    if (result == null) {
      // Not in cache.  Generate alphabet.
      result = StringUtils.getCodePoints(alphabet);
      codePointsTable.put(alphabet, result);
    }
    return result;
  }

  /**
   * Returns radix^(2^place), squaring the previous entry as needed. For radix 10: 10, 100, 10^4,
   * 10^8 at places 0 to 3. A radix above MAX_RADIX can come from a long alphabet.
   */
  private static synchronized BigInteger getRadixConversionCache(int radix, int place) {
    BigInteger result = null;

    if (radix >= radixConversionCache.size()) {
      // Resize so that radix is valid.
      radixConversionCache.setSize(radix + 1);
    }
    if (radixConversionCache.elementAt(radix) == null) {
      radixConversionCache.setElementAt(new Vector<BigInteger>(1), radix);
      radixConversionCache.elementAt(radix).addElement(BigInteger.valueOf(radix));
    }

    Vector<BigInteger> powers = radixConversionCache.elementAt(radix);
    int size = powers.size();
    if (place >= size) {
      // Resize so that place+1 is valid.
      powers.setSize(place + 1);
      // Build values iteratively.
      for (int i = size; i <= place; i++) {
        // Each power is just the square of the previous power.
        result = powers.elementAt(i - 1).pow(2);
        powers.setElementAt(result, i);
      }
    } else
      result = powers.elementAt(place);

    return result;
  }

  private static synchronized double getLogCache(int radix) {
    if (radix >= logCache.size()) {
      // Resize so that radix is valid.
      for (int i = logCache.size(); i <= radix; i++) {
        logCache.addElement(new Double(Math.log(i)));
      }
    }

    return (logCache.elementAt(radix).doubleValue());
  }


  /**
   * Convert a string representation of an integer to a BigInteger.
   * */
  public static BigInteger parseInt(String s, String alphabet) throws InvalidArgumentException {
    Hashtable<Integer, BigInteger> digitValues = getHashForAlphabet(alphabet);
    BigInteger result = BigInteger.ZERO;
    int c, offset = 0;
    int length = StringUtils.length(s);
    BigInteger radix = BigInteger.valueOf(StringUtils.length(alphabet));

    // Horner's rule: each digit multiplies the total by the radix and adds its value. With
    // alphabet "01", "101" gives ((1*2)+0)*2+1 = 5. No sign is recognised, and an empty string
    // yields zero.
    for (int i = 0; i < length; i++) {
      // Walks by code point offset, so supplementary characters count as one digit.
      c = StringUtils.codePointAt(s, offset);
      offset = StringUtils.offsetByCodePoints(s, offset, 1);

      BigInteger value = digitValues.get(new Integer(c));

      if (value == null) {
        throw new InvalidArgumentException("BaseConverter.parseInt:  Numeric string \"" + s +
            "\" contained invalid character '" + StringUtils.makeStringFromCodePoint(c) +
            "' which is not contained in alphabet \"" + alphabet + "\".", null);
      }

      result = result.multiply(radix);
      result = result.add(value);
    }

    return result;
  }

  /**
   * Caches previous results of generateHashForAlphabet().  Maps alphabet string
   * to hashtable from code point (Integer) to BigInteger value.
   * This is initialized lazily and never canned.
   */
  private static synchronized Hashtable<Integer, BigInteger> getHashForAlphabet(String alphabet) throws InvalidArgumentException {
    if (alphabetTable == null) {
      alphabetTable = new Hashtable<String, Hashtable<Integer, BigInteger>>();
    }

    // Check if we have the value in cache.
    Hashtable<Integer, BigInteger> result = alphabetTable.get(alphabet);
    // If generation throws on a bad alphabet, nothing is cached, and the next call fails the same
    // way.
    if (result == null) {
      // Not in cache.  Generate alphabet.
      result = generateHashForAlphabet(alphabet);
      alphabetTable.put(alphabet, result);
    }
    return result;
  }


  // Retrieve a hashtable for the given alphabet (without looking in the cache).
  private static Hashtable<Integer, BigInteger> generateHashForAlphabet(String alphabet) throws InvalidArgumentException {
    int radix = StringUtils.length(alphabet);
    // Capacity radix+1 at load factor 1.0 holds every digit without rehashing.
    Hashtable<Integer, BigInteger> h = new Hashtable<Integer, BigInteger>(radix + 1, 1.0f);
    int offset = 0, c;

    for (int i = 0; i < radix; i++) {
      c = StringUtils.codePointAt(alphabet, offset);
      offset = StringUtils.offsetByCodePoints(alphabet, offset, 1);
      Integer keyVal = new Integer(c);

      // See if this code point is already in the hashtable.  If so, throw an exception pointing
      // this out.
      if (h.get(keyVal) != null) {
        throw new InvalidArgumentException("BaseConverter.generateHashForAlphabet:  Alphabet \"" + alphabet +
            "\" contains multiple occurrences of character '" + StringUtils.makeStringFromCodePoint(c) + "'.", null);
      }

      // Each digit's value is its position in the alphabet.
      h.put(keyVal, BigInteger.valueOf(i));
    }

    return h;
  }


  /**
   * Parses a big integer in the given radix.  Inputs of at least
   * PARSE_INT_THRESHOLD characters are split in half recursively.
   */
  public static BigInteger parseInt(String s, int radix) {
    // Short inputs, including signed and empty ones, are handled entirely by the BigInteger
    // constructor.
    if (s.length() < PARSE_INT_THRESHOLD) {
      return new BigInteger(s, radix);
    } else {
      final int signum;

      final char firstChar = s.charAt(0);

      final int offset;
      if (firstChar == '-') {
        offset = 1;
        signum = -1;
      } else if (firstChar == '+') {
        offset = 1;
        signum = 1;
      } else {
        offset = 0;
        signum = 1;
      }

      // The sign is stripped first because the recursive halves must be plain digits.
      BigInteger result = parseIntRecursive(
          (offset > 0 ?
              s.substring(offset) : s),
          radix,
          BigInteger.valueOf(radix));

      if (signum == -1)
        result = result.negate();

      return result;
    }
  }

  private static BigInteger parseIntRecursive(String s, final int radix, final BigInteger radixBig) {
    BigInteger result;
    int length = s.length();
    if (length < PARSE_INT_THRESHOLD) {
      result = new BigInteger(s, radix);
    } else {
      final int splitIndex = length / 2;

      // The high part takes the extra character when the length is odd. For 1281 characters, s1
      // has 641 and s2 has 640.
      String s1 = s.substring(0, length - splitIndex);
      String s2 = s.substring(length - splitIndex);

      // The result is high * radix^(length of low part) + low.
      result = parseIntRecursive(s1, radix, radixBig).multiply(radixBig.pow(splitIndex)).add(parseIntRecursive(s2, radix, radixBig));
    }

    return result;
  }

}
