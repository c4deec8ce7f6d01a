package calrira.security;

/**
 * The PrincipalManager resolves names to Principals.  Implementations
 * may resolve names to Principals in any way they care.<p>
 */
public interface PrincipalManager {

  /**
   * Returns the Principal with the passed name.
   */
  public Principal get(String s);

}
