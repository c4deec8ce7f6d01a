package calrira.security;

import calrira.expr.EnumerationStacker;

import java.util.Enumeration;

/**
 * A basic implementation of a PermissionManager.
 * As the PermissionManager interface implies, this PermissionManager
 * stores both positive (allow) and negative (deny) permissions.
 */
public class BasicPermissionManager implements PermissionManager {
  // Contains all of the _positive_ permissions.
  private CalriraSubPermissionManager allowTable =
    new CalriraSubPermissionManager();

  // Contains all of the _negative_ permissions.
  private CalriraSubPermissionManager denyTable =
    new CalriraSubPermissionManager();

  // Selects which table is consulted first in hasPermission.
  private boolean allowThenDeny = true;

  /**
   * Constructs a BasicPermissionManager with the default
   * rule.  The parameter allowThenDeny is true if the default
   * rule is to allow, then determine if there is an explicit
   * deny that overrides the allow.
   */
  public BasicPermissionManager(boolean allowThenDeny)
  {
    this.allowThenDeny = allowThenDeny;
  }

  /*
   * Returns the Permission object that has the same principal,
   * content, permission type and allow flag.
   * If there is no matching Permission, null is returned.
   */
  public Permission exists(Principal principal, Content content, PermissionType permissionType, boolean allow)
  {
    // Only the table that matches the allow flag is searched, because addPermission files each
    // permission by that same flag.
    return allow ? allowTable.exists(principal, content, permissionType, allow) :
      denyTable.exists(principal, content, permissionType, allow);
  }

  /*
   * Returns true if this Principal has this permission.
   * They have this permission if there is at least one
   * generating permission that generates this permission
   * and there are no negative permissions that negate the permission.
   */
  public boolean hasPermission (Principal principal, Content content, PermissionType permissionType) {

    // In either order, the answer is true only when an allow table lookup succeeds and no
    // DeniesAccessException comes from the deny table. The flag chooses which table is consulted
    // first.
    return allowThenDeny ?
      hasPermissionAllowThenDeny(principal, content, permissionType) :
      hasPermissionDenyThenAllow(principal, content, permissionType);
  }

  /*
   * Returns true if this Principal has this permission.
   * They have this permission if there is at least one
   * generating positive permission that generates this permission
   * and there are no generating negative permissions that negate
   * the permission.
   * This implements this algorithm by first seeing if there is
   * a generating positive permission, and if there is it then
   * examines all negative permissions.
   */
  private boolean hasPermissionAllowThenDeny (Principal principal, Content content, PermissionType permission)
  {
    // Starts false, so a DeniesAccessException from either table leaves the answer as denied.
    boolean result = false;
    try {
      // The deny table is consulted only after an allow has matched. When no allow matches, no
      // deny scan is made.
      if (allowTable.hasPermission (principal, content, permission)) {
        // The return value is discarded. Only a DeniesAccessException thrown here changes the
        // outcome: it skips the assignment below.
        denyTable.hasPermission (principal, content, permission);
	result = true;
      }
    } catch (DeniesAccessException e) {
    }

    return result;
  }

  /*
   * Returns true if this Principal has this permission.
   * They have this permission if there is at least one
   * generating positive permission that generates this permission
   * and there are no generating negative permissions that negate
   * the permission.
   * This implements this algorithm by first seeing if there is
   * not a generating negative permission.  If there is not it then
   * examines all positive permissions.
   */
  private boolean hasPermissionDenyThenAllow (Principal principal, Content content, PermissionType permission)
  {
    boolean result = false;
    try {
      // The deny table goes first. An exception here skips the allow lookup entirely.
      denyTable.hasPermission (principal, content, permission);
      // Reached only when no exception was thrown, so the answer is whatever the allow table
      // reports.
      result = allowTable.hasPermission (principal, content, permission);
    } catch (DeniesAccessException e) {
    }

    return result;
  }

  /*
   * Enumerates all permission objects (both positive and negative)
   * that are related to the <principal> involved in this Permission.
   */
  public Enumeration<Permission>getPermissions (Principal principal)
  {
    // The enumeration yields all allow permissions first, then all deny permissions.
    EnumerationStacker<Permission> stacker = new EnumerationStacker<Permission>();
    stacker.addEnumeration (allowTable.getPermissions(principal));
    stacker.addEnumeration (denyTable.getPermissions(principal));

    return stacker;
  }

  /*
   * Enumerates all permission objects (both positive and negative)
   * that are related to this <principal> and generate this permission.
   */
  public Enumeration<Permission>getPermissions (Principal principal, PermissionType permission)
  {
    // The filter wraps the combined enumeration, so allow and deny permissions are filtered alike.
    return new PermissionTypeFilter(getPermissions (principal), permission);
  }

  /*
   * Adds a permission to this permission manager.
   */
  public void addPermission (Permission permission)
  {
    // Each permission lives in exactly one table, chosen by its allow flag. removePermission uses
    // the same flag to find it.
    if (permission.getAllow())
      allowTable.addPermission (permission);
    else
      denyTable.addPermission (permission);
  }

  /*
   * Removes a permission from this permission manager.
   */
  public void removePermission (Permission permission)
  {
    if (permission.getAllow())
      allowTable.removePermission (permission);
    else
      denyTable.removePermission (permission);
  }
}
