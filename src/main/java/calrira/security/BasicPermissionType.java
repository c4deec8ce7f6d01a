package calrira.security;

/**
 * A basic implementation of a PermissionType.
 * This implementation has no children, and a PermissionType implies
 * another type only if it equals it.
 */
public class BasicPermissionType implements PermissionType {

  private String fullName;
  private String shortName;

  /**
   * Package-private, so instances can be created only from within calrira.security.
   */
  BasicPermissionType(String fullName, String shortName) {
    this.fullName = fullName;
    this.shortName = shortName;
  }

  /** Retrieves the name of this PermissionType */
  public String getName() { return fullName; }

  /** Retrieves a shortened name for this PermissionType */
  public String getShortName() { return shortName; }

  /** Returns whether this object implies the specified
      subPermissionType (here: whether they are equal) */
  public boolean implies(PermissionType subPermissionType) {
    // equals is not overridden here, so only the very same instance implies itself. Two types with
    // identical names do not imply each other.
    return this.equals (subPermissionType);
  }
}
