package calrira.security;

/**
 * CycleExistsException is an exception that is caused when a
 * structure contains a cycle which is not permitted.  It extends
 * CannotAlterException.
 */
public class CycleExistsException extends CannotAlterException {
  /**
   * Code that catches CannotAlterException also catches this.
   */
  public CycleExistsException(String msg) { super(msg); }
}
