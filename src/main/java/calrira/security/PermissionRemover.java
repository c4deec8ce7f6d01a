package calrira.security;

/**
 * A PermissionRemover is simply something that can remove a Permission.
 * Just because you use this interface does not mean that you will get a
 * Permission that represents the passed <code>(content, principal,
 * PermissionType, and allowDeny)</code>.<p>
 */
public interface PermissionRemover {

  /**
   * Takes the four values rather than a Permission object. The removed Permission need not
   * represent them exactly.
   */
  public void removePermission(Content c, Principal pr, PermissionType perm,
                               boolean allowDeny) throws ExistsException;

}
