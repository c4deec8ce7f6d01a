package calrira.text;

import calrira.expr.BasicContextFrame;
import calrira.expr.CannotAssignException;
import calrira.expr.DimensionlessUnitExpression;
import calrira.expr.Environment;
import calrira.expr.Expression;
import calrira.expr.CalriraSecurityException;
import calrira.expr.SymbolDefinition;
import calrira.parser.BasicEnvironment;

/**
 * A class which does string variable interpolation on a Calrira string
 * Expression, generating a new string from the results.
 * The format is as follows:
 * "text: $varName other text"  -- $varName is an embedded variable
 * "text: ${varName}other"      -- Use braces to avoid having to use a trailing space
 */
public class StringInterpolator {
   public static final char INDICATOR = '$';
   public static final char START_BRACKET = '{';
   public static final char END_BRACKET = '}';

   /**
    * Interpolates the values of symbols in the environment into a Calrira
    * string.
    */
   public static String interpolate(final String str, final Environment env) {
      // str must not be null. When it contains no '$', the same String instance is returned.
      final int strLength = str.length();
      // The buffer is created only at the first '$'. If it stays null, the input is returned
      // unchanged.
      StringBuffer stringBuffer = null;
      int symbolStartPos = 0;  // Pos in str just after the $ sign (and bracket)
      int writePos = 0;        // Position of next char to write in str

      while (true) {
         // Everything before writePos has already been copied or consumed. Each pass starts from
         // there.
         final int indPos = str.indexOf(INDICATOR, writePos);
         if (indPos == -1)
            break;  // Done processing.

         // Started with $.  Be lazy and create stringBuffer if needed.
         if (stringBuffer == null) {
            if (indPos > 0)
               stringBuffer = new StringBuffer(str.substring(0,indPos));
            else
               stringBuffer = new StringBuffer();
         } else if (indPos > writePos) {
            // Copy intervening characters.
            stringBuffer.append(str.substring(writePos, indPos));
         }

         // Remember here what position we are at since we have to back up
         // if it doesn't look like a variable.
         symbolStartPos = indPos + 1;

         // If there is a $ sign at the end of the line, just continue.
         if (indPos > strLength - 2) {
            // A '$' as the very last char is kept literally.
            stringBuffer.append(INDICATOR);
            writePos = symbolStartPos;
            continue;
         }

         // Extract the symbol name.
         boolean hasStartBracket = false;
         char ch = str.charAt(symbolStartPos);
         if (ch == INDICATOR) {
            // Case for "$$" -- escape it as a "$" sign.
            stringBuffer.append(INDICATOR);
            // "$$" becomes one literal '$' and both chars are skipped. So "$$one" gives "$one"
            // with no lookup.
            writePos = symbolStartPos + 1;
            continue;
         } else if (ch == START_BRACKET) {
            hasStartBracket = true;
            symbolStartPos++;
         }

         // A '$' not followed by a letter or '{' is literal text. "$4.99" keeps "$" here, and
         // "4.99" is copied later as ordinary text.
         if (!hasStartBracket && !Character.isLetter(ch)) {
            // Case for "$4.99"
            stringBuffer.append(INDICATOR);
            writePos = symbolStartPos;
            continue;
         }

         // Remember the start of the actual symbol name, which is one
         // char after the start bracket, if there is one.
         final int symbStart = symbolStartPos;
         String symbName = null;
         writePos = symbStart;
         while (writePos < strLength) {
            ch = str.charAt(writePos);
            if ((writePos != symbStart) &&  // Cannot end bracket on first char.
                 hasStartBracket &&
                 (ch == END_BRACKET)) {
               symbName = str.substring(symbStart, writePos);
               writePos++;
               break;
            } else if ((ch != '_') &&
                       (Character.isSpaceChar(ch) || !Character.isLetterOrDigit(ch))) {
               symbName = str.substring(symbStart, writePos);
               break;
            }

            writePos++;
         }

         // If no delimiters were found, treat it like it ended at the end
         // of the text.
         if (symbName == null) {
            // No delimiter was found, so the name runs to the end of the string.
            symbName = str.substring(symbStart);
            writePos = strLength;
         }

         // Extract the symbol value.
         Expression sym = null;
         try {
            // A missing symbol, or one whose lookup throws, produces no output at all.
            // "$undefined" renders as nothing.
            final SymbolDefinition symDef = env.getSymbolDefinition(symbName, false);
            sym = (symDef == null) ? null : symDef.getValue();
         } catch (CannotAssignException cae) {
         } catch (CalriraSecurityException fse) {
         }

         // Only print value if it's not null.
         if (sym != null)
            stringBuffer.append(env.format(sym));
      }

      // Add the rest of the string, if we have a stringBuffer.  Otherwise, no
      // interpolation occurred.
      if (stringBuffer != null) {
         // Copy any text after the last processed variable.
         if (writePos < strLength)
            stringBuffer.append(str.substring(writePos));

         return new String(stringBuffer);
      }

      return str;
   }

   /**
    * Returns true if the specified string requires processing for string
    * interpolation; i.e. if it partially looks like there might be
    * embedded $ variable names that need processing.
    */
   public static boolean requiresInterpolation(final String str) {
      // This uses the same tests as interpolate. "$$" counts because interpolate collapses it to
      // "$", even though no variable is involved.
      int startFrom = 0;  // Position of next char to write in str
      while (true) {
         final int indPos = str.indexOf(INDICATOR, startFrom);
         if (indPos == -1)
            return false;  // Done processing.

         // If there is a $ sign at the end of the line, don't interpolate
         if (indPos > str.length() - 2)
            return false;

         // Extract the symbol name.
         final char ch = str.charAt(indPos+1);
         if ((ch == INDICATOR) ||   // "$$"
             (ch == START_BRACKET) ||  // "${"
             Character.isLetter(ch)) {
            return true;
         }

         // Skip both the '$' and the char after it. That char is not a '$', or the method would
         // already have returned.
         startFrom = indPos + 2;
      }
   }

   /**
    * A test.
    */
   public static void main(final String[] args) {
      final Environment env = new BasicEnvironment();
      env.addContextFrame(new BasicContextFrame(), false);

      try {
         env.setSymbolDefinition("one", DimensionlessUnitExpression.ONE);
         env.setSymbolDefinition("two", DimensionlessUnitExpression.TWO);
         env.setSymbolDefinition("three", DimensionlessUnitExpression.THREE);
      } catch (CannotAssignException cae) {

      } catch (CalriraSecurityException fse) {

      }

      System.out.println(interpolate("Escaped: $$one", env));
      System.out.println(interpolate("Unescaped: $one", env));
      System.out.println(interpolate("Unescaped: $1.99", env));
      System.out.println(interpolate("Escaped before num: $$1.99", env));
      System.out.println(interpolate("Escaped before var: $$one", env));
      System.out.println(interpolate("", env));
      System.out.println(interpolate("nothing", env));
      System.out.println(interpolate("$one", env));
      System.out.println(interpolate("one: $one", env));
      System.out.println(interpolate("bracketed: ${one}two", env));
      System.out.println(interpolate("bracketed: ${one}", env));
      System.out.println(interpolate("$one $two", env));
      System.out.println(interpolate("$one$two$three", env));
      System.out.println(interpolate("one: $one two: $two", env));
      System.out.println(interpolate("one: $one two: $two nothree", env));
      System.out.println(interpolate("one:$one two:$two three:$three", env));
      System.out.println(interpolate("Bare dollar: $", env));
      System.out.println(interpolate("Dollars at end: $$", env));
      System.out.println(interpolate("Dollar Space: $ ", env));
      System.out.println(interpolate("$undefined", env));

   }
}
