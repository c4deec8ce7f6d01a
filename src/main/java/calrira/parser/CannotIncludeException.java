package calrira.parser;

/** This subclass is thrown if a file cannot be included.
 */
public class CannotIncludeException extends IncludeException {

  private String fileName;
  private String reason;

  // Make package visible.
  CannotIncludeException(String fileName, String reason) {
    // The superclass only gets a fixed label; the file name and reason show only in toString.
    super("CannotIncludeException");
    this.fileName = fileName;
    this.reason = reason;
  }

  public String toString() {
    return "CannotIncludeException: Cannot include '" + fileName + "':\n " + reason;
  }
}
