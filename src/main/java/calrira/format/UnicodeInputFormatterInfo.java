/*
 * Single shared descriptor named UnicodeInput, returned by
 * UnicodeInputExpressionFormatter.getFormatterInfo; that formatter keeps Unicode in strings and
 * identifiers rather than converting them to ASCII.
 */
package calrira.format;

public class UnicodeInputFormatterInfo extends BasicFormatterInfo {
   public static final String NAME = "UnicodeInput";
   public static final UnicodeInputFormatterInfo INSTANCE = new UnicodeInputFormatterInfo();
   
   private UnicodeInputFormatterInfo() {
      super(NAME, UnicodeInputExpressionFormatter.class.getName(),
            "This formatter outputs to a form suitable for parsing as Calrira input, but assumes you have a working Unicode environment.");
   }
}
