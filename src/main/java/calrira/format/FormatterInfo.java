/*
 * Names a formatter, its implementing class, and its description.
 */
package calrira.format;

public interface FormatterInfo {
   public String getName();
   public String getClassName();
   public String getDescription();
}
