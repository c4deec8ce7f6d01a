package calrira.format;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 *  This class manages the expression formatters used to display output.
 */
public class BasicExpressionFormatterManager implements
  ExpressionFormatterManager {

  private Hashtable<String, ExpressionFormatter> formatters = new Hashtable<>();  // Store instantiated objects here.
  private Hashtable<String, FormatterInfo> mappings = new Hashtable<>();  // Maps names to formatter info.
  private ExpressionFormatter defaultFormatter;


  /**
   * The given formatter becomes the default and is created right away. If creation fails, the
   * default is null.
   */
  public BasicExpressionFormatterManager(FormatterInfo defaultInfo) {
    String defaultName = defaultInfo.getName();
    mappings.put(defaultName, defaultInfo);
    defaultFormatter = getFormatter(defaultName);
    if (defaultFormatter != null) formatters.put(defaultName, defaultFormatter);
  }

  public void addExpressionFormatter(FormatterInfo formatterInfo) {
    // This only records the mapping, and the formatter is created on the first getFormatter call.
    // Adding a name again replaces its mapping but not a formatter already created for it.
    mappings.put(formatterInfo.getName(), formatterInfo);
  }

  // Get the ExpressionFormatter.  This will determine the formatter based on
  // the specified format name.
  public ExpressionFormatter getFormatter(String formatName) {
  ExpressionFormatter ef = formatters.get(formatName);
  if (ef == null) {
    // We don't have it yet.  Do an instantiation and store it.
    FormatterInfo info = mappings.get(formatName);
    if (info == null) return null;  // Unknown name.
    String classname = info.getClassName();
    if (classname == null) return null;
    try {
      // Needs a public no-argument constructor. Any failure, including a class of the wrong type,
      // gives null and caches nothing, so the next call tries again.
      ef = (ExpressionFormatter) Class.forName(classname).newInstance();
      formatters.put(formatName, ef);
    } catch (Exception e) {
      ef = null;
    }

  }
      return ef;
  }

  public FormatterInfo getFormatterInfo(String name) {
    return mappings.get(name);
  }

  public Enumeration<String> getNames() {
    return mappings.keys();
  }

  public ExpressionFormatter getDefaultFormatter() {
    return defaultFormatter;
  }
}
