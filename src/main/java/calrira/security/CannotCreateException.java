package calrira.security;

import calrira.errors.CalriraException;

/**
 * CannotCreateException is a generic exception to indicate
 * that an object cannot be created for some reason.
 */
public class CannotCreateException extends CalriraException {
  /**
   * Extends CalriraException, unlike CannotAlterException, which extends Exception.
   */
  public CannotCreateException(String msg) { super(msg); }
}
