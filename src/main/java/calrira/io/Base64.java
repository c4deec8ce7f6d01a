package calrira.io;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;

/**
 * Base64 encoding and decoding (RFC 2045 alphabet A-Z a-z 0-9 + /) of
 * bytes and of strings in a named character encoding.
 * java.util.Base64 does the coding.
 */
public class Base64 {

  private static final String ALPHABET =
    "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

  /**
   * Encodes bytes into one line of Base64 text.
   */
  public static String encodeBytes(byte[] bytes)
    throws UnsupportedEncodingException {
    return new String(java.util.Base64.getEncoder().encode(bytes), "US-ASCII");
  }

  /**
   * Encodes the bytes of s in the named character encoding.
   */
  public static String encode(String s, String encoding)
    throws UnsupportedEncodingException {
    return encodeBytes(s.getBytes(encoding));
  }

  /**
   * Encodes the bytes of s in the named character encoding, breaking the
   * output with a newline after every lineLength characters.  A lineLength
   * of 0 or less gives a single line.
   */
  public static String encode(String s, String encoding, int lineLength)
    throws UnsupportedEncodingException {
    String enc = encode(s, encoding);
    if (lineLength <= 0 || enc.length() <= lineLength)
      return enc;

    StringBuilder sb = new StringBuilder(enc.length() + enc.length()/lineLength);
    for (int i=0; i<enc.length(); i+=lineLength) {
      if (i > 0)
        sb.append('\n');
      sb.append(enc, i, Math.min(enc.length(), i+lineLength));
    }
    return sb.toString();
  }

  /**
   * Decodes Base64 text into bytes.  Line breaks and other characters
   * outside the alphabet are skipped.
   */
  public static byte[] decode(String s)
    throws UnsupportedEncodingException {
    return java.util.Base64.getMimeDecoder().decode(s.getBytes("US-ASCII"));
  }

  /**
   * Decodes Base64 text and turns the bytes into a string with the named
   * character encoding.
   */
  public static String decodeToString(String s, String encoding)
    throws UnsupportedEncodingException {
    return new String(decode(s), encoding);
  }

  /**
   * Reads s as a non-negative integer written in base 64 with the Base64
   * alphabet as digits (A=0 ... /=63), most significant digit first.  For
   * text without padding this is the decoded bytes read as one unsigned
   * big-endian number.
   *
   * @throws NumberFormatException if s is empty or has a character outside
   *    the alphabet.
   */
  public static BigInteger decodeToBigInteger(String s) {
    if (s.length() == 0)
      throw new NumberFormatException("Empty base 64 number");

    BigInteger result = BigInteger.ZERO;
    for (int i=0; i<s.length(); i++) {
      int digit = ALPHABET.indexOf(s.charAt(i));
      if (digit < 0)
        throw new NumberFormatException("Invalid base 64 digit '" + s.charAt(i) + "' in " + s);
      result = result.shiftLeft(6).or(BigInteger.valueOf(digit));
    }
    return result;
  }
}
