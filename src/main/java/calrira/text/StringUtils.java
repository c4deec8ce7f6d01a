package calrira.text;

import calrira.expr.BasicListExpression;
import calrira.expr.BasicStringExpression;
import calrira.expr.InvalidArgumentException;
import calrira.expr.ListExpression;

/**
 * Static string helpers that count in Unicode code points rather than
 * UTF-16 chars, plus padding, indenting and escaping routines.
 * <P>
 * Index conventions: <code>codePointAt</code> and
 * <code>offsetByCodePoints</code> take raw (char) indexes, as String's
 * methods of the same name do; <code>indexOf</code>, <code>substr</code>,
 * <code>substrLen</code>, <code>left</code> and <code>right</code> count
 * code points.
 * <P>
 * Escapes written by <code>toASCII</code> and <code>inputForm</code>:
 * <code>\\uXXXX</code> (4 lowercase hex digits) for a character in the
 * Basic Multilingual Plane and <code>\\u{XXXXX}</code> for one above it;
 * <code>inputForm</code> also writes <code>\\\\ \\" \\n \\r \\t</code> and
 * doubles <code>$</code>, since string literals interpolate <code>$x</code>
 * and <code>$$</code> stands for one <code>$</code>.
 */
public class StringUtils {

   /** Does the code-point work; Java 5 and later Strings know surrogates. */
   private static final UnicodeProcessor processor = new NewUnicodeProcessor();

   /** Returns the number of code points in s. */
   public static int length(String s) {
      return processor.length(s);
   }

   /** Returns the code point starting at raw index. */
   public static int codePointAt(String s, int index) throws InvalidArgumentException {
      return processor.codePointAt(s, index);
   }

   /** Returns the raw index codePointOffset code points away from raw index. */
   public static int offsetByCodePoints(String s, int index, int codePointOffset)
      throws InvalidArgumentException {
      return processor.offsetByCodePoints(s, index, codePointOffset);
   }

   /**
    * Returns the code-point index of the first occurrence of target in s at
    * or after code-point index fromIndex, or -1.
    */
   public static int indexOf(String s, String target, int fromIndex)
      throws InvalidArgumentException {
      return processor.indexOf(s, target, fromIndex);
   }

   /** Returns the code points from index start (inclusive) to end (exclusive). */
   public static String substr(String s, int start, int end) throws InvalidArgumentException {
      return processor.substrLen(s, start, end - start);
   }

   /** Returns length code points starting at code-point index start. */
   public static String substrLen(String s, int start, int length)
      throws InvalidArgumentException {
      return processor.substrLen(s, start, length);
   }

   public static StringBuffer appendCodePoint(StringBuffer sb, int codePoint)
      throws InvalidArgumentException {
      return processor.appendCodePoint(sb, codePoint);
   }

   public static String makeStringFromCodePoint(int codePoint) throws InvalidArgumentException {
      return appendCodePoint(new StringBuffer(2), codePoint).toString();
   }

   /** Returns the code points of s; an unpaired surrogate is one code point. */
   public static int[] getCodePoints(String s) {
      return s.codePoints().toArray();
   }

   /** Returns the first n code points of s, or all of s if it is shorter. */
   public static String left(String s, int n) throws InvalidArgumentException {
      return (n >= length(s)) ? s : processor.substrLen(s, 0, n);
   }

   /** Returns the last n code points of s, or all of s if it is shorter. */
   public static String right(String s, int n) throws InvalidArgumentException {
      int len = length(s);
      return (n >= len) ? s : processor.substrLen(s, len - n, n);
   }

   /** Returns s repeated times times. */
   public static String repeat(String s, int times) {
      StringBuilder sb = new StringBuilder(Math.max(0, s.length() * times));
      for (int i=0; i<times; i++)
         sb.append(s);
      return sb.toString();
   }

   /** Returns the code point cp repeated count times. */
   public static String repeat(int cp, int count) throws InvalidArgumentException {
      return repeat(makeStringFromCodePoint(cp), count);
   }

   /** Pads s on the left with padChar to width code points; a longer s is returned unchanged. */
   public static String padLeft(String s, int width, int padChar) throws InvalidArgumentException {
      return repeat(padChar, width - length(s)) + s;
   }

   /** Pads s on the right with padChar to width code points; a longer s is returned unchanged. */
   public static String padRight(String s, int width, int padChar) throws InvalidArgumentException {
      return s + repeat(padChar, width - length(s));
   }

   /**
    * Centers s in width code points with padChar; an odd padding puts the
    * extra character on the right.
    */
   public static String center(String s, int width, int padChar) throws InvalidArgumentException {
      int pad = width - length(s);
      if (pad <= 0)
         return s;
      return repeat(padChar, pad/2) + s + repeat(padChar, pad - pad/2);
   }

   /** Replaces every occurrence of the code point cp in s with replacement. */
   public static String replace(String s, int cp, String replacement) {
      return s.replace(new String(Character.toChars(cp)), replacement);
   }

   /** Returns a string of count spaces. */
   public static String getIndent(int count) {
      return repeat(" ", count);
   }

   /**
    * Indents every non-empty line of s by count spaces.  An empty s gives
    * the indentation alone.
    */
   public static String indent(String s, int count) {
      String ind = getIndent(count);
      if (s.length() == 0)
         return ind;

      StringBuffer sb = new StringBuffer(s.length() + count);
      boolean lineStart = true;
      for (int i=0; i<s.length(); i++) {
         char c = s.charAt(i);
         if (lineStart && (c != '\n'))
            sb.append(ind);
         sb.append(c);
         lineStart = (c == '\n');
      }
      return sb.toString();
   }

   /** Returns a StringBuffer holding count spaces. */
   public static StringBuffer makeIndentBuffer(int count) {
      return new StringBuffer(getIndent(count));
   }

   /**
    * Escapes a regular expression for writing between slashes, as in
    * <code>%r/pattern/</code>: an unescaped / becomes \/, and existing
    * backslash escapes are kept as they are.
    */
   public static String escapeRegex(String s) {
      StringBuffer sb = new StringBuffer(s.length() + 4);
      for (int i=0; i<s.length(); i++) {
         char c = s.charAt(i);
         if (c == '\\' && (i+1 < s.length())) {
            sb.append(c).append(s.charAt(++i));
         } else {
            if (c == '/')
               sb.append('\\');
            sb.append(c);
         }
      }
      return sb.toString();
   }

   /**
    * Replaces each non-ASCII character with a \\u escape.  Returns s itself
    * when it is all ASCII.
    */
   public static String toASCII(String s) {
      int i = 0;
      while (i < s.length() && s.charAt(i) < 0x80)
         i++;
      if (i == s.length())
         return s;

      StringBuffer sb = new StringBuffer(s.length() + 16);
      sb.append(s, 0, i);
      for (; i<s.length(); i += Character.charCount(s.codePointAt(i))) {
         int cp = s.codePointAt(i);
         if (cp < 0x80)
            sb.append((char) cp);
         else
            appendEscape(sb, cp);
      }
      return sb.toString();
   }

   /**
    * Returns s as a string literal that parses back to s, with every
    * character outside printable ASCII escaped.
    */
   public static String inputForm(String s) {
      return inputForm(s, false);
   }

   /** Like inputForm, but leaves printable non-ASCII characters as they are. */
   public static String inputFormUnicode(String s) {
      return inputForm(s, true);
   }

   private static String inputForm(String s, boolean keepUnicode) {
      StringBuffer sb = new StringBuffer(s.length() + 2);
      sb.append('"');
      for (int i=0; i<s.length(); i += Character.charCount(s.codePointAt(i))) {
         int cp = s.codePointAt(i);
         switch (cp) {
            case '"':  sb.append("\\\""); break;
            case '\\': sb.append("\\\\"); break;
            case '\n': sb.append("\\n"); break;
            case '\r': sb.append("\\r"); break;
            case '\t': sb.append("\\t"); break;
            case '$':  sb.append("$$"); break;
            default:
               if ((cp < 0x20) || (cp == 0x7f) ||
                   ((cp >= 0x80) && (!keepUnicode || Character.isISOControl(cp) ||
                                     !Character.isDefined(cp) ||
                                     Character.getType(cp) == Character.SURROGATE)))
                  appendEscape(sb, cp);
               else
                  sb.appendCodePoint(cp);
         }
      }
      sb.append('"');
      return sb.toString();
   }

   /** Appends \\uXXXX for a BMP character, \\u{X...} above it. */
   private static void appendEscape(StringBuffer sb, int cp) {
      String hex = Integer.toHexString(cp);
      if (cp > 0xffff)
         sb.append("\\u{").append(hex).append('}');
      else
         sb.append("\\u").append("0000", hex.length(), 4).append(hex);
   }

   /** Returns the Unicode name of the code point, or null if it has none. */
   public static String codepointName(int cp) {
      try {
         return Character.getName(cp);
      } catch (IllegalArgumentException iae) {
         return null;
      }
   }

   /** Returns a list of the names of the code points of s ("" for unnamed ones). */
   public static ListExpression codepointNames(String s) {
      return codepointNames(getCodePoints(s));
   }

   /** Returns a list of the names of the code points ("" for unnamed ones). */
   public static ListExpression codepointNames(int[] codePoints) {
      BasicListExpression list = new BasicListExpression(codePoints.length);
      for (int i=0; i<codePoints.length; i++) {
         String name = codepointName(codePoints[i]);
         list.appendChild(new BasicStringExpression(name == null ? "" : name));
      }
      return list;
   }
}
