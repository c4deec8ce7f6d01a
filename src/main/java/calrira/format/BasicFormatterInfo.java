package calrira.format;

/**
 *  This class contains mapping information about a particular formatter;
 *  the name by which it is referred to, where is is located in the Java
 *  CLASSPATH, and a human descriptive name.
 */
public class BasicFormatterInfo implements FormatterInfo {
  private String name;            // Name of formatter
  private String classname;       // Full classname in package structure
  private String description;     // Human-readable description of this
                                  // formatter.

  public BasicFormatterInfo(String n, String c, String d) {
    // The manager stores the formatter under n and loads c with Class.forName. A null c makes the
    // manager return no formatter. The description is only for display.
    name = n;
    classname = c;
    description = d;
  }

  public String getName() {
    return name;
  }

  public String getClassName() {
    return classname;
  }

  public String getDescription() {
    return description;
  }
}
