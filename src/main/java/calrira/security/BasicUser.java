package calrira.security;

import calrira.errors.Cat;
import calrira.errors.Log;
import calrira.errors.Sev;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A basic implementation for a Calrira User object.
 */
public class BasicUser extends BasicNode implements User {

  private Hashtable<String, String> properties = null;

  public BasicUser (String name) {
    super(name);
  }

  /**
   * Equality and hashCode both use only the name, so they stay consistent, and any User with the
   * same name is equal.
   */
  public boolean equals (Object o) {
    return (o instanceof User) ?
      ((User)o).getName().equals(getName()) :
      false;
  }

  public int hashCode() {
    return getName().hashCode();
  }

  /**
   * Sets a property for this user.
   *
   * @param key the name of the property to set
   *
   * @param value the value for the property.
   *     If value is null, the specified property will be removed.
   */
  public void setProperty(String key, String value) {

    // A null key is logged as a warning and ignored, since Hashtable rejects null keys.
    if (key == null) {
      Log.message ("BasicUser.setProperty", Sev.WARNING, Cat.SecurityCode,
		   "BasicUser.setProperty: key is null!");
    } else {
      // The table is created lazily on the first set, so users without properties carry no table.
      if (properties == null) instantiateProperties();

      // If the value is null, remove the property
      if (value == null) {
        properties.remove(key);
      } else {
        // Otherwise set the property
        properties.put(key, value);
      }
    }
  }

  /**
   * Retrieves the specified property for this User, or null if
   * it is not set.
   */
  public String getProperty(String name)
  {
    return (properties == null ? null : properties.get(name));
  }

  /**
   * Returns an enumeration of all the property keys for this
   * User.
   * <code>null</code> is returned if no property was ever set.
   */
  public Enumeration<String> getProperties() {
    // Returns null, not an empty enumeration, when nothing was ever set. If every property is
    // later removed, the enumeration is empty instead.
    return properties == null ? null : properties.keys();
  }

  private void instantiateProperties() {
    // Initial capacity 7; Hashtable grows it as needed.
    properties = new Hashtable<String, String>(7);
  }
}
