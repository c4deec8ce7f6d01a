package calrira.text;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.BitSet;

/**
 * Encode a String using the application/x-www-form-urlencoded MIME format.
 */
public class TempURLEncoder {

    static String dfltEncName;

    /**
     * A set bit means the char is written unchanged. Chars at 256 or above are past the set bits
     * and read as false, so they are always encoded.
     */
    static BitSet dontNeedEncoding;

    final static int caseDiff = ('a' - 'A');

   private TempURLEncoder() {
   }

    static {

        /* Letters, digits, space and the marks "-", "_", ".", "*" are
         * left as they are; everything else is percent-encoded. */

        dontNeedEncoding = new BitSet(256);
        int i;
        for (i = 'a'; i <= 'z'; i++) {
            dontNeedEncoding.set(i);
        }
        for (i = 'A'; i <= 'Z'; i++) {
            dontNeedEncoding.set(i);
        }
        for (i = '0'; i <= '9'; i++) {
            dontNeedEncoding.set(i);
        }
        // Space passes this test but is turned into '+' in encode(), which also marks the result
        // as changed.
        dontNeedEncoding.set(' '); /* encoding a space to a + is done
                                    * in the encode() method */
        dontNeedEncoding.set('-');
        dontNeedEncoding.set('_');
        dontNeedEncoding.set('.');
        dontNeedEncoding.set('*');

        dfltEncName = System.getProperty("file.encoding");
    }

    /**
     * Encodes a string using the platform's default character encoding.
     *
     * @param str the <code>String</code> to encode
     * @return the encoded <code>String</code>, or null if the default
     *         encoding is not supported
     */
   public static String encode(final String str) {
        // Returns null only when the default encoding name is rejected as unsupported.
        String retStr = null;
      try {
         retStr = encode(str, dfltEncName);
      } catch (UnsupportedEncodingException uee) {
         /* The system should always have the platform default */
      }
        return retStr;
    }

    /**
     * Encodes a string using the specified character encoding.  Spaces
     * become "+", and characters that need encoding are written as
     * uppercase %XX escapes of their bytes in that encoding.
     *
     * @param s the <code>String</code> to encode
     * @param enc the name of a supported character encoding.
     * @return the encoded <code>String</code>
     */
   public static String encode(final String s, final String enc)
    throws UnsupportedEncodingException {

       boolean needToChange = false;
       boolean wroteUnencodedChar = false;
      final StringBuffer out = new StringBuffer(s.length());
      final ByteArrayOutputStream buf = new ByteArrayOutputStream(10);
      BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(buf, enc));

      for (int i = 0; i < s.length(); i++) {
          int c = s.charAt(i);
          // needToChange records whether any char was altered. If none was, the original s is
          // returned rather than a copy.
          if (dontNeedEncoding.get(c)) {
            if (c == ' ') {
                  c = '+';
                  needToChange = true;
            }
            out.append((char) c);
            wroteUnencodedChar = true;
          } else { // convert it into bytes
              try {
                  // A run of encoded chars after unencoded ones gets a fresh writer
                  if (wroteUnencodedChar) {
                      // Each run of encoded chars gets a new writer. Encoder state from an earlier
                      // run is therefore not carried across the unencoded chars between runs.
                      writer = new BufferedWriter(new OutputStreamWriter(buf, enc));
                      wroteUnencodedChar = false;
                  }
                  writer.write(c);
               // for surrogate pairs.
               if (c >= Character.MIN_HIGH_SURROGATE && c <= Character.MAX_HIGH_SURROGATE && i + 1 < s.length()) {
                  final int d = s.charAt(i + 1);
                  if (d >= Character.MIN_LOW_SURROGATE && d <= Character.MAX_LOW_SURROGATE) {
                     writer.write(d);
                     i++;
                  }
               }
                  // Flush pushes the encoded bytes into buf before they are read.
                  writer.flush();
              } catch (IOException e) {
               // On a write failure the partial bytes are discarded and this char is left out of
               // the output.
               buf.reset();
               continue;
              }

               /* Get the bytes in the specified encoding. */
               final byte[] ba = buf.toByteArray();
              for (int j = 0; j < ba.length; j++) {
                  // Converting each byte in the buffer
                  out.append('%');
                  // forDigit gives lowercase hex letters, and subtracting caseDiff (32) makes them
                  // uppercase. The byte 0xE2 (-30 as a signed byte) shifts to -2, masks to 14,
                  // becomes 'e', then 'E', giving "%E2".
                  char ch = Character.forDigit((ba[j] >> 4) & 0xF, 16);
                  // converting to use uppercase letter as part of
                  // the hex value if ch is a letter.
                  if (Character.isLetter(ch)) {
                      ch -= caseDiff;
                  }
                  out.append(ch);
                  ch = Character.forDigit(ba[j] & 0xF, 16);
                  if (Character.isLetter(ch)) {
                      ch -= caseDiff;
                  }
                  out.append(ch);
              }
              // Clear buf so the next char's bytes start empty.
              buf.reset();
              needToChange = true;
          }
      }
       return (needToChange? out.toString() : s);
    }
}
