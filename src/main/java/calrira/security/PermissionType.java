package calrira.security;

/**
 * Represents a permission that a Permission implies.  PermissionTypes may be
 * chained together to have any arbitrary level of granularity.  Create your
 * PermissionType objects as you need them.
 */
public interface PermissionType {

  /**
   * Full name used by PermissionTypeManager.getByFullName.
   */
  public String getName();

  public String getShortName();

  /**
   * PermissionTypeFilter keeps a Permission when its type implies the requested type.
   */
  public boolean implies(PermissionType ptype);
}
