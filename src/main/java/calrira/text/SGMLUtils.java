package calrira.text;

/**
  * This class contains some methods of dubious usefullness used to convert
  * text into SGML/XML format.
  */
public class SGMLUtils {

   public static String XMLEncode(final String s) {
      if (s == null)
         return "";
      String rs = s;
      // '&' must go first. Otherwise the '&' in the "&lt;", "&gt;" and "&quot;" added below would
      // be escaped again into "&amp;lt;" and so on.
      rs = StringUtils.replace(rs, '&', "&amp;");
      rs = StringUtils.replace(rs, '<', "&lt;");
      rs = StringUtils.replace(rs, '>', "&gt;");
      // Single quotes are left as they are.
      rs = StringUtils.replace(rs, '\"', "&quot;");

      return rs;
   }

   public static String HTMLEncode(final String s) {
      return XMLEncode(s);
   }

   /**
     * Returns a String representation of the value unless value is
     * the indicated emptyValue, in which case it returns the empty string.
     */
   public static String emptyIf(final int value, final int emptyValue) {
      // For example, emptyIf(0, 0) gives "" and emptyIf(5, 0) gives "5".
      if (value == emptyValue)
         return "";

      return Integer.toString(value);
   }

   /**
     * Encodes the specified string with \ quoted characters (\r \n \" \' \\)
     * for embedding into a Javascript string.
     */
   public static String encodeJavaScript(final String s) {
      if (s == null)
         return "";

      String rs = s;
      // Backslash must go first, so the backslashes added for quotes, \r and \n are not doubled.
      rs = StringUtils.replace(rs, '\\', "\\\\");
      rs = StringUtils.replace(rs, '\'', "\\'");
      rs = StringUtils.replace(rs, '\"', "\\\"");
      rs = StringUtils.replace(rs, '\r', "\\r");
      rs = StringUtils.replace(rs, '\n', "\\n");
      return rs;
   }


   /**
     * Replaces all \n in the specified string with &lt;BR>\n
     */
   public static String replaceNewlines(final String s) {
      return StringUtils.replace(s, '\n', "<BR>\n");
   }

   /**
     * Replaces all spaces in the specified string with &amp;nbsp;
     */
   public static String replaceSpaces(final String s) {
      return StringUtils.replace(s, ' ', "&nbsp;");
   }

}
