package calrira.security;

import java.util.Enumeration;

/**
 * An AuthenticatorManager is a way to collect together
 * a collection of Authenticators.
 */
public interface AuthenticatorManager {

  /**
   * Adds an Authenticator to this AuthenticatorManager.
   */
  public void addAuthenticator (Authenticator a);

  /**
   * Removes the named Authenticator
   */
  public void removeAuthenticator (String name);

  /**
   * Retrieves an enumeration of the Authenticators in this
   * AuthenticationManager.
   */
  public Enumeration<Authenticator> getEnumeration();

  /**
   * Examines all of the Authenticators in this AuthenticatorManager
   * and returns true if at least one of them validates the password.
   *
   * Returns false if the password for the user does not match,
   * or if the user does not exist, or if for any reason
   * the user cannot be authenticated.
   *
   * @param user the name of the user to be authenticated
   * @param password the password to authenticate
   * @return whether the combination of user/password is authenticated
   *    by this AuthenticatorManager
   */
  public boolean matches (String user, String password);

}
