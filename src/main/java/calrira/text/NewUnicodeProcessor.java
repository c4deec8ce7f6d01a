/*
 * Implements UnicodeProcessor over Java's String code point methods, where logical indices count
 * code points and raw indices count UTF-16 chars. Each method converts between the two and turns
 * IndexOutOfBoundsException into InvalidArgumentException, so callers see one checked exception
 * type. indexOf and substrLen build on logicalToRawIndex and rawToLogicalIndex.
 */
package calrira.text;

import calrira.expr.InvalidArgumentException;

/** An implementation of UnicodeProcessor based on the code point
    methods of String. */

public class NewUnicodeProcessor implements UnicodeProcessor {

   public int codePointAt(String s, int index) throws InvalidArgumentException {
      try {
         return s.codePointAt(index);
      } catch (IndexOutOfBoundsException ioob) {
         throw new InvalidArgumentException("NewUnicodeProcessor.codePointAt:  Index " + index + " out of bounds.", null);
      }
   }


   public int codePointBefore(String s, int index) throws InvalidArgumentException {
      try {
         return s.codePointBefore(index);
      } catch (IndexOutOfBoundsException ioob) {
         throw new InvalidArgumentException("NewUnicodeProcessor.codePointBefore:  Index " + index + " out of bounds.", null);
      }
   }


   public int offsetByCodePoints(String s, int index, int codePointOffset) 
      throws InvalidArgumentException {
      try {
         return s.offsetByCodePoints(index, codePointOffset);
      } catch (IndexOutOfBoundsException ioob) {
         throw new InvalidArgumentException("NewUnicodeProcessor.offsetByCodePoints:  Invalid arguments:  index=" + index + ", codePointOffset=" + codePointOffset, null);
      }
   }


   public StringBuffer appendCodePoint(StringBuffer sb, int cp)
      throws InvalidArgumentException {

      // Checks the range 0 to Character.MAX_CODE_POINT first, because StringBuffer.appendCodePoint
      // would otherwise throw an unchecked IllegalArgumentException.
      if ((cp < 0)||(cp > Character.MAX_CODE_POINT)) {
         throw new InvalidArgumentException("NewUnicodeProcessor.appendCodePoint:  Invalid code point.  Character was \\u" + Integer.toHexString(cp), null);
      }
         
      return sb.appendCodePoint(cp);
   }


   public int codePointCount(String s, int beginIndex, int endIndex) 
      throws InvalidArgumentException {

      try {
         return s.codePointCount(beginIndex, endIndex);
      } catch (IndexOutOfBoundsException ioob) {
         throw new InvalidArgumentException("NewUnicodeProcessor.codePointCount:  Invalid arguments:  beginIndex=" + beginIndex + ", endIndex=" + endIndex, null);
      }
   }


   /**
    * Returns the code point count, which is one less than s.length() for each surrogate pair in
    * the string.
    */
   public int length(String s) {
      return s.codePointCount(0, s.length());
   }

   public int logicalToRawIndex(String s, int index)
      throws InvalidArgumentException {

      try {
         // For s = "a", U+1F600 (a surrogate pair), "b", logical index 2 maps to raw index 3, and
         // rawToLogicalIndex(s, 3) returns 2.
         return s.offsetByCodePoints(0, index);
      } catch (IndexOutOfBoundsException ioob) {
         throw new InvalidArgumentException("NewUnicodeProcessor.logicalToRawIndex:  Invalid argument:  index=" + index, null);
      }
   }

   public int rawToLogicalIndex(String s, int rawIndex)
      throws InvalidArgumentException {

      return codePointCount(s, 0, rawIndex);
   }


   public int indexOf(String s, String searchFor, int startAt)
      throws InvalidArgumentException {

      try {
         // Searches in raw indices and converts a hit back to a logical index. For s = "a",
         // U+1F600, "b", indexOf(s, "b", 0) finds raw index 3 and returns 2, while -1 passes
         // through unchanged.
         int rawIndexOf = s.indexOf(searchFor, logicalToRawIndex(s, startAt));
         return ((rawIndexOf != -1) ? rawToLogicalIndex(s, rawIndexOf) : -1);

      } catch (IndexOutOfBoundsException ioob) {
         throw new InvalidArgumentException("NewUnicodeProcessor.indexOf:  Invalid argument:  startAt=" + startAt, null);
      }
   }


   public String substrLen(String s, int start, int length)
      throws InvalidArgumentException {

      if (length < 0) {
         throw new InvalidArgumentException("NewUnicodeProcessor.substrLen: length was negative.", null);
      }

      // A start beyond the string propagates InvalidArgumentException, but an end past it is
      // clamped to the string's length, so substrLen("abc", 1, 5) returns "bc".
      int rawStart = logicalToRawIndex(s, start);
      int rawEnd;
      try {
         rawEnd = offsetByCodePoints(s, rawStart, length);
      } catch (InvalidArgumentException iae) {
         // We might be off the end of the string.
         rawEnd = s.length();
      }

      return s.substring(rawStart, rawEnd);
   }

}
