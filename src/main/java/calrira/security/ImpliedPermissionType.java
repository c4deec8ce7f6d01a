package calrira.security;

import java.util.Hashtable;

/**
 * An ImpliedPermissionType can be used if, for example, a user
 * wishes to grant edit permission, they should receive read
 * permission by default as well.<P>
 */
public class ImpliedPermissionType extends BasicPermissionType {
  /**
   * Used as a set of types. It is created on the first addImpliedPermission, so null means no
   * implied types.
   */
  private Hashtable<PermissionType, PermissionType> impliedChildren = null;

  ImpliedPermissionType(String fullName, String shortName) {
    super(fullName, shortName);
  }

  /**
   * NOT thread-safe.  The addImpliedPermission/implies model requires that
   * all ImpliedPermissions be associated at startup, possibly with advanced
   * access to all associated PermissionTypes.  The ImpliedPermission class
   * is NOT meant for lazy or dynamic situations.  Use with care.
   */
  void addImpliedPermission(PermissionType pt) {
    if (impliedChildren == null) {
      impliedChildren = new Hashtable<>(5, 0.75f);
    }
    impliedChildren.put(pt, pt);
  }

  /**
   * Returns true if either this.implies pt or pt is one of the
   * added implied permissions.
   */
  @Override
  public boolean implies(PermissionType pt) {
    // Only direct entries count. This does not follow an implied type's own implications.
    return ((super.implies(pt)) ? true :
            ((impliedChildren != null) ?
             impliedChildren.containsKey(pt) : false));
  }
}
