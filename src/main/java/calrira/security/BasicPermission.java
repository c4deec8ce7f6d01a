package calrira.security;

/**
 * A basic implementation of a Permission object.
 */
public class BasicPermission implements Permission {

  private Content content;
  private Principal principal;
  private PermissionType permissionType;
  private boolean allow;

  public BasicPermission(Content content, Principal principal,
			      PermissionType permissionType, boolean allow) {
    this.content = content;
    this.principal = principal;
    this.permissionType = permissionType;
    this.allow = allow;
  }

  /**
   * Returns the principal for this permission.
   */
  public Principal getPrincipal() { return principal; }

  /**
   * Returns the content for this permission.
   */
  public Content getContent() { return content; }

  /**
   * Returns the permissionType for this permission.
   */
  public PermissionType getPermissionType() { return permissionType; }

  /**
   * Returns the allow/deny flag for this permission.
   */
  public boolean getAllow() { return allow; }

  /**
   * Returns if this permission's principal matches the specified
   * Principal.
   */
  public boolean matches(Principal p) { return principal.equals(p); }

  /**
   * Returns if this permission's content matches the specified
   * Content.
   */
  public boolean matches(Content c) { return content.equals(c); }

  /**
   * Returns true if p is the same as the permissionType of this
   * permission.
   */
  public boolean matches(PermissionType p) { return permissionType.equals(p); }

  /**
   * Returns true if b is the same as the allow flag of this
   * object.
   */
  public boolean matches(boolean b) { return allow == b; }

  /**
   * Returns true if this object and the specified object are equal.
   * They are equal if all of their parts (principal, content, etc)
   * match each other.
   */
  public boolean equals(Permission p) {
    // This overloads equals rather than overriding equals(Object), so it is chosen only when the
    // argument's static type is Permission.
    return this.matches(p.getPrincipal()) &&
      this.matches(p.getContent()) &&
      this.matches(p.getPermissionType()) &&
      this.matches(p.getAllow());
  }

  /**
   * Returns true only when this permission's principal, content and type each imply the requested
   * ones. A deny permission that matches throws instead of returning false, so a caller scanning
   * many permissions stops at the first matching deny. A permission that doesn't match returns
   * false.
   */
  public boolean representsPermission(Principal p, Content c, PermissionType pt)
    throws DeniesAccessException {
    boolean retVal = false;

    // If we have permission for this item...
    if (this.principal.implies(p) &&
	this.content.implies(c) &&
	this.permissionType.implies(pt)) {

      // If this negates that permission...
      if (! allow)
	// Then throw an exception
	throw new DeniesAccessException("Permission Denied, " +
					"Principal=" + p.getName() +
					" Content=" + c.getName() +
					" PermissionType=" + this.permissionType.getName());
      else
	// Otherwise say we found a good one
	retVal = true;
    }
    

    return retVal;
  }
}
