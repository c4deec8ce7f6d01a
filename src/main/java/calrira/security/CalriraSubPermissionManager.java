package calrira.security;

import calrira.expr.EnumerationStacker;

import java.util.Enumeration;

/**
 * The PermissionManager maintains internal hash tables which
 * optimize lookup based on different keys.  CalriraSubPermissionManager is a
 * helper class implementing the core
 * functionality. Except for this, most of the code would be copied
 * 1:1 between the Principal tables and the Content tables.<BR>
 *
 */
public class CalriraSubPermissionManager {

  /**
   * Each Permission is stored twice. It goes under its Principal's name in a principal table and
   * under its Content's name in a content table, and isContainer picks terminal or group in each
   * case.
   */
  private PermissionTable principalTerminals;
  private PermissionTable contentTerminals;
  private PermissionTable principalGroups;
  private PermissionTable contentGroups;

  CalriraSubPermissionManager() {
    // setup tables
    principalTerminals = new PermissionTable();
    contentTerminals = new PermissionTable();
    principalGroups = new PermissionTable();
    contentGroups = new PermissionTable();
  }


  /**
   * returns null if the permission does not exist, otherwise an existing
   * permission that matches.
   */
  public Permission exists(Principal pr, Content c, PermissionType pt,
                           boolean allow) {
    // Only the content tables are searched here. The principal, type and allow flag are matched
    // inside the list stored under the content's name.
    if (c.isContainer())
      return contentGroups.getPermission(c.getName(), pr, c, pt, allow);
    else
      return contentTerminals.getPermission(c.getName(), pr, c, pt, allow);
  }


  /**
   * Returns true when the specified principal has the specified
   * permission type on the passed content.
   */
  public boolean hasPermission(Principal pr, Content c, PermissionType pt)
    throws DeniesAccessException {
    // First checks the passed content, and then, if none is found, checks to
    // see if a permission is granted that implies the content.  The idea
    // being that if a permission is granted on a container, it should also
    // apply to its children.
    return
      ( (c.isContainer()) ? contentGroups.hasPermission(c.getName(),pr,c,pt)
        : contentTerminals.hasPermission(c.getName(),pr,c,pt) ) ||
      contentGroups.hasPermissionAnywhere(pr, c, pt);
  }


  /**
   * A group Principal skips the terminal table. Permissions held by any group Principal that
   * implies pr come from a scan of every principal-group entry.
   */
  public Enumeration<Permission> getPermissions(Principal pr) {
    EnumerationStacker<Permission> stacker = new EnumerationStacker<>();

    // If a terminal, get terminal permission table
    if (!pr.isContainer()) {
      // getObjectEnumeration returns null when pr's name has no entry.
      stacker.addEnumeration
        ( principalTerminals.getObjectEnumeration(pr.getName()) );
    }

    // Try getting a filtered list from the general groups table
    stacker.addEnumeration( principalGroups.createPrincipalEnumeration(pr) );

  return stacker;
  }


  /**
   * Keeps only permissions whose type implies pt, e.g. EDIT permissions when pt is READ.
   */
  public Enumeration<Permission> getPermissions(Principal pr, PermissionType pt) {
    return new PermissionTypeFilter(getPermissions(pr), pt);
  }


  public void addPermission(Permission perm) {
    Principal pr = perm.getPrincipal();
    // addPermission and removePermission must pick the same tables. If isContainer changed in
    // between, the remove would miss the stored entry.
    if (pr.isContainer())
      principalGroups.addObject(pr.getName(), perm);
    else
      principalTerminals.addObject(pr.getName(), perm);

    Content c = perm.getContent();
    if (c.isContainer())
      contentGroups.addObject(c.getName(), perm);
    else
      contentTerminals.addObject(c.getName(), perm);
  }


  public void removePermission(Permission perm) {
    // remove from hash tables
    Principal pr = perm.getPrincipal();
    // Mirrors addPermission's choice of table; see the note there.
    if (pr.isContainer())
      principalGroups.removeObject
        ( pr.getName(), perm );
    else
      principalTerminals.removeObject
        ( pr.getName(), perm );

    Content c = perm.getContent();
    if (c.isContainer())
      contentGroups.removeObject
        ( c.getName(), perm );
    else
      contentTerminals.removeObject
        ( c.getName(), perm );
  }

}
