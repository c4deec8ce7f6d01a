package calrira.security;

import java.util.Enumeration;

/**
 * A PermissionManager maintains the Permission objects for the
 * security subsystem.  A security subsystem is simple in concept.
 * Everyone wants to know if {something} is allowed {to do} X.  With
 * this in mind, there are three primary components that the
 * security subsystem has to be aware of:  Content, Principal, and
 * PermissionType.<p>
 *
 * Content is the general name used for an object that is the
 * target of an operation.<p>
 *
 * A principal is simply the person or group of people that are
 * performing the action.  Users and Groups...<p>
 *
 * The PermissionType is comprised of things as generic as READ,
 * WRITE, etc...  One intended strength is the ability to imply
 * other permissions.<p>
 **/
public interface PermissionManager {
  
  /**
   * Adds the passed Permission to this manager.
   */
  public void addPermission(Permission perm);


  /**
   * Returns a single Permission that matches the passed permission.
   * If there is no such Permission, returns <code>null</code>.
   */
  public Permission exists(Principal pr, Content cont, PermissionType perm,
                           boolean allow);


  /**
   * Removes the passed Permission. In CalriraSubPermissionManager it is dropped from both its
   * principal table and its content table. A name whose list becomes empty is removed from the
   * table entirely, which keeps every stored list non-empty.
   */
  public void removePermission(Permission perm);


  /**
   * Returns true if the user has the passed permission type
   * implied on the passed Content object.
   */
  public boolean hasPermission(Principal pr, Content cont, PermissionType perm);



  /** Returns an enumeration of all the permissions that this Manager has
   * stored which a) represent permissions for the passed Principal
   * and b) are of the passed PermissionType.
   */
  public Enumeration<Permission> getPermissions(Principal pr, PermissionType perm);


  /**
   * Returns an enumeration of all the permission that apply to the passed
   * Principal.
   */
  public Enumeration<Permission> getPermissions(Principal pr);

}
