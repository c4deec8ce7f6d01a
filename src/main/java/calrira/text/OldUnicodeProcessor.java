/*
 * Implements UnicodeProcessor by treating each UTF-16 char as one code point, so logical and raw
 * indexes are the same and counts are simple arithmetic on indexes. Reads and appends check bounds
 * or range and report failures as InvalidArgumentException; the index-only methods do no checking.
 */
package calrira.text;

/**
  * A UnicodeProcessor which assumes that that String has no valid surrogates
  * (pre Java 5, etc.) and therefore just returns the logical char by index.
  */
public class OldUnicodeProcessor implements UnicodeProcessor {

   @Override
   public int codePointAt(final String s, final int index)
         throws calrira.expr.InvalidArgumentException {
      try {
         // The char is widened to int, so a surrogate comes back as its own value rather than
         // combined with its partner.
         return s.charAt(index);
      } catch (IndexOutOfBoundsException e) {
         throw new calrira.expr.InvalidArgumentException("OldUnicodeProcessor.codePointAt:  Index " +
                               index + " out of bounds.", null);
      }
   }

   @Override
   public int codePointBefore(final String s, final int index)
         throws calrira.expr.InvalidArgumentException {
      try {
         // For index 0 the read is at -1, which fails, and the message reports the adjusted index
         // -1.
         return s.charAt(index-1);
      } catch (IndexOutOfBoundsException e) {
         throw new calrira.expr.InvalidArgumentException("OldUnicodeProcessor.codePointBefore:  Index " +
                               (index-1) + " out of bounds.", null);
      }
   }

   @Override
   public int offsetByCodePoints(final String s, final int index, final int codePointOffset)
            throws calrira.expr.InvalidArgumentException {
      // No bounds check: index 3 with offset -5 returns -2.
      return index + codePointOffset;
   }

   @Override
   public StringBuffer appendCodePoint(final StringBuffer sb, final int codePoint)
            throws calrira.expr.InvalidArgumentException {
      // Only 0 to 0xFFFF fit in one char; for example 0x1F600 is rejected rather than split into
      // surrogates.
      if (codePoint > 0xFFFF)
         throw new calrira.expr.InvalidArgumentException("OldUnicodeProcessor.appendCodePoint:  " +
          "Your Java Virtual Machine's String implementation does not support high " +
          "surrogate Unicode characters.  Codepoint was \\u{" +
          Integer.toHexString(codePoint) + "}", null);
      else if (codePoint < 0)
         throw new calrira.expr.InvalidArgumentException("OldUnicodeProcessor.appendCodePoint:  " +
          "Passed negative codepoint:  Codepoint was " + codePoint, null);

      sb.append((char) codePoint);
      return sb;
   }

   @Override
   public int codePointCount(final String s, final int beginIndex, final int endIndex) {
      // Counts chars: beginIndex 2 and endIndex 7 give 5, without checking either index against s.
      return endIndex - beginIndex;
   }

   @Override
   public int length(final String s) {
      return s.length();
   }

   @Override
   public int logicalToRawIndex(final String s, final int index)
            throws calrira.expr.InvalidArgumentException {
      // Identity mapping, because each char is one logical character.
      return index;
   }

   @Override
   public int rawToLogicalIndex(final String s, final int index)
            throws calrira.expr.InvalidArgumentException {
      return index;
   }

    @Override
    public int indexOf(final String targetString, final String searchString, final int startIndex)
                    throws calrira.expr.InvalidArgumentException {
        return targetString.indexOf(searchString, startIndex);
    }

    @Override
    public String substrLen(final String s, final int startInd, final int desiredLen)
                    throws calrira.expr.InvalidArgumentException {
        final int end = startInd + desiredLen;
        final int length = s.length();
        // Clamps end to the length: "hello" with startInd 3 and desiredLen 10 gives end 13,
        // clamped to 5, returning "lo".
        return s.substring(startInd, ( (end <= length) ? end : length) );
    }
}
