package calrira.security;

/**
 * DeniesAccessException is used to signal the Permission
 * classes when access is denied.  This is a checked exception
 * in order to make it impossible to ignore the event and
 * to enforce processing of this event.
 */
public class DeniesAccessException extends Exception {
  /**
   * Thrown by BasicPermission.representsPermission when a matching deny permission is found.
   */
  public DeniesAccessException(String msg)
  {
    super(msg);
  }
}
