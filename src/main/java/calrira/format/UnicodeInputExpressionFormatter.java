package calrira.format;

import calrira.expr.Environment;
import calrira.expr.StringExpression;
import calrira.text.StringUtils;

/**
 * Inherits the input formatter's default options and its other input-form methods.
 */
public class UnicodeInputExpressionFormatter extends InputExpressionFormatter {
   private FormatOptions defaultOptions;

   
   /** 
    * Format a string with enclosing quotes and quoted special characters (with a backslash,)
    * to make it suitable for input to Calrira, keeping Unicode characters.
    */
   @Override
   public String formatString(final StringExpression obj, final Environment env,
                              final int currentIndent, final FormatOptions options) {
      // Keeps Unicode characters in strings instead of escaping them to ASCII.
      return StringUtils.inputFormUnicode(obj.getString());
   }


   @Override
   public FormatterInfo getFormatterInfo() {
      return UnicodeInputFormatterInfo.INSTANCE;
   }
   
   
   /** Convert the specified id to a form suitable for parsing.
    * This assumes the reader has a working Unicode environment
    * so no conversion is done. */
   @Override
   protected String escapeID(final String s) {
      // Identifiers are returned unchanged, so the output needs a reader that accepts Unicode.
      return s;
   }
}
