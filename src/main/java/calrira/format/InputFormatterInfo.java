/*
 * Single shared descriptor named Input, which InputExpressionFormatter.getFormatterInfo returns;
 * the private constructor prevents other instances.
 */
package calrira.format;

public class InputFormatterInfo extends BasicFormatterInfo {
   public static final String NAME = "Input";
   public static final InputFormatterInfo INSTANCE = new InputFormatterInfo();
   
   private InputFormatterInfo() {
      super(NAME, InputExpressionFormatter.class.getName(),
              "This formatter outputs to a form suitable for parsing as Calrira input.");
   }
}
