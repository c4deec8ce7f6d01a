package calrira.security;

/**
 * An Authenticator is an interface which
 * abstracts the process of authenticating a User.
 * The password is sent to the Authenticator and a
 * pass/fail result is returned.
 */
public interface Authenticator {

  /**
   * Retrieves the name of the Authenticator.
   */
  public String getName();

  /**
   * Checks to see if the specified information is authenticated
   * by this Authenticator.
   * Returns false if the password for the user does not match,
   * or if the user does not exist, or if for any reason this
   * Authenticator cannot authenticate the user.
   *
   * @param user the name of the user to be authenticated
   * @param password the password to authenticate
   * @return whether the combination of user/password is authenticated
   *    by this Authenticator
   */
  public boolean matches(String user, String password);
}
