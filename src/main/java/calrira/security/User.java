package calrira.security;

import java.util.Enumeration;

/**
 * Represents a user in the Calrira system.<P>
 */

public interface User extends Principal {

  /**
   * Returns one string-valued property of this user, looked up by key.
   */
  public String getProperty(String key);

  public Enumeration<String> getProperties();

}
