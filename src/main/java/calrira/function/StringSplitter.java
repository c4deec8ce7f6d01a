package calrira.function;

import calrira.expr.BasicListExpression;
import calrira.expr.BasicStringExpression;
import calrira.expr.ListExpression;
import calrira.expr.StringExpression;
import calrira.text.BasicRegexpExpression;

import java.util.Vector;

import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.Perl5Matcher;
import org.apache.oro.text.regex.Util;

/**
 * Helper class for splits
 */
public class StringSplitter {
   private static final Pattern newlinePattern = BasicRegexpExpression.getPattern("\\r\\n|\\r|\\n");

   /**
    * Returns a list with the string split into its elements. The separator must be
    * at least one character long; otherwise an empty list is returned.
    * @param stringExpr the string to split
    */
   public static ListExpression split(StringExpression stringExpr, String separator) {
      int sourceLoc = 0;  // Current position of observed data.
      int endPos;                    // end position of string portion to get.
      final int endSepLen = separator.length();
      BasicListExpression list = new BasicListExpression(1);

      if (endSepLen == 0)
         return list;

      String s = stringExpr.getString();

      int inpCount = s.length();

      final int inpCount2 = inpCount - endSepLen; // Max start of separator

      while (true) {
         if (sourceLoc > inpCount2)
            break;

         // Else, we still have to do work here.

         // Look for the next separator
         endPos = s.indexOf(separator, sourceLoc);

         // If we found a separator,
         if (endPos != -1) {
            // append string up until separator
            list.appendChild(new BasicStringExpression(s.substring(sourceLoc,
               endPos)));

            // advance source to first char after separator
            sourceLoc = (endPos + endSepLen);
         } else {
            // no more separators found.  We are done.
            break;
         }
      }

      if (sourceLoc == 0) {
         list.appendChild(stringExpr);
         return list;
      }

      // Now we've walked through the string, let's clean up the end.

      if (sourceLoc - 1 < inpCount)
         list.appendChild(new BasicStringExpression(s.substring(sourceLoc)));

      return list;
   }

   /**
    * Splits a string according to some regular expression.
    * @param str the string to split
    * @param pattern the regular expression to use to split the string
    * @return a Vector of Strings
    */
   public static Vector<String> split(String str, Pattern pattern) {
      return Util.split(new Perl5Matcher(), pattern, str);
   }


   /**
    * Splits str into lines using the newline pattern.  Note that the
    * newly-returned strings will have the line separators removed from them.
    * @param str the string to split into lines
    */
    public static Vector<String> splitOnNewlines(String str) {
      return split(str, newlinePattern);
   }
}
