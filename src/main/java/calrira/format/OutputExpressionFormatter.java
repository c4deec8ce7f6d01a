package calrira.format;

/** 
 * This ExpressionFormatter formats the specified object for human-friendly output.
 */
public class OutputExpressionFormatter extends PreferredExpressionFormatter {
   /**
    * getDefaultOptions returns this same object, so a caller's edits persist for later calls.
    */
   private FormatOptions defaultOptions;

   public OutputExpressionFormatter() {
      defaultOptions = new BasicFormatOptions(null);
      defaultOptions.setInt(INDENT_SIZE, 3);
      defaultOptions.setBoolean(SHOW_UNDEFINED_SYMBOLS, true);
      defaultOptions.setBoolean(SHOW_APPROXIMATIONS, true);
      defaultOptions.setBoolean(SHOW_DIMENSION_NAME, true);
      defaultOptions.setBoolean(RATIONAL_AS_FLOAT, false);
      defaultOptions.setBoolean(INPUT_FORM, false);
      defaultOptions.setInt(ENGINEERING, 1);
   }
   
   
   public FormatterInfo getFormatterInfo() {
      return OutputFormatterInfo.INSTANCE;
   }


   public FormatOptions getDefaultOptions() {
      return defaultOptions;
   }
}
