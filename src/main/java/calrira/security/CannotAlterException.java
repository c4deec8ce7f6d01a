package calrira.security;

/**
 * CannotAlterException is a generic exception to indicate
 * that a structure cannot be altered for some reason.
 */
public class CannotAlterException extends Exception {
  /**
   * A checked exception. CycleExistsException extends it for the cycle case.
   */
  public CannotAlterException(String msg) { super(msg); }
}
