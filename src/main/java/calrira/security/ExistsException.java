package calrira.security;

import calrira.errors.CalriraException;

/** A <code>ExistsException</code> is an exception that occurs
    when the item to be created already exists. */
public class ExistsException extends CalriraException {
  /**
   * Extends CalriraException rather than Exception.
   */
  public ExistsException(String msg)
  {
    super (msg);
  }
}
