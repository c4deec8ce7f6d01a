/*
 * Registry of expression formatters, added by FormatterInfo and fetched by format name, with one
 * default formatter.
 */
package calrira.format;

import java.util.Enumeration;

public interface ExpressionFormatterManager {
   public void addExpressionFormatter(final FormatterInfo fi);

   public ExpressionFormatter getFormatter(final String formatName);

   public ExpressionFormatter getDefaultFormatter();

   public FormatterInfo getFormatterInfo(final String formatName);

   public Enumeration<String> getNames();
}
