package calrira.security;

/**
 * Represents a single Permission on a Content, Principal, and PermissionType.
 * A Permission also maintains an is-allowed flag, denoting whether or
 * not the applicant is allowed or denied access to Content performing a
 * certain action.<P>
 */
public interface Permission {

  /**
   * Returns the Principal that is associated with this Permission.
   */
  public Principal getPrincipal();

  /**
   * Returns the Content object that the Principal is allowed to access.
   */
  public Content getContent();

  /**
   * Returns the PermissionType that the Principal is allowed to perform
   * on the associated Content.
   */
  public PermissionType getPermissionType();

  /**
   * Returns true if this permission "represents" said permission.  Here, I
   * define "represents" to mean that the Permission to either directly imply
   * the passed permission, or the Principal <code>pr</code> implies
   * this.principal && content implies this.content &&
   * permissionType implies this.permissiontype.
   */
  public boolean representsPermission(Principal pr, Content cont,
                                      PermissionType perm)
    throws DeniesAccessException;


  /**
   * Returns the is-allowed flag of this Permission: true if access is
   * allowed, false if it is denied.
   */
  public boolean getAllow();

  /**
   * PermissionTable.getPermission requires all four matches to hold before returning a Permission.
   */
  public boolean matches(Principal obj);

  public boolean matches(Content obj);

  public boolean matches(PermissionType obj);

  public boolean matches(boolean allow);

  /**
   * This overloads rather than overrides equals(Object). Vector.contains and removeElement call
   * equals(Object), so PermissionTable's duplicate check and removal never use this method.
   */
  public boolean equals(Permission perm);

}
