/*
 * Single shared descriptor naming the Output formatter and its class, returned by
 * OutputExpressionFormatter.getFormatterInfo.
 */
package calrira.format;

public class OutputFormatterInfo extends BasicFormatterInfo {
   public static final OutputFormatterInfo INSTANCE = new OutputFormatterInfo();

   private OutputFormatterInfo() {
      super("Output", OutputExpressionFormatter.class.getName(),
            "Calrira's standard human-friendly output format.");
   }
}
