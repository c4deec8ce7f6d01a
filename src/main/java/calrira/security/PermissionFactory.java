package calrira.security;

/**
 * A PermissionFactory can be used anytime you wish to create a
 * Permission object.  Implementers should ensure that the
 * Permissions returned by an instance of this interface always
 * return the same object when a certain Permission is asked for.
 * In other words, if a PermissionFactory returns a Permission
 * object for the same Principal, Content, PermissionType, and
 * allow/disallow flag, the exact same object should be
 * returned.<p>
 */
public interface PermissionFactory {

  /**
   * Returning one object per set of four values lets later comparisons of Permissions, such as
   * table duplicate checks and removals, find the stored instance.
   */
  public Permission createPermission(Content c, Principal pr, PermissionType pt,
                                     boolean allow) throws ExistsException;

}
