package calrira.security;

import java.util.Enumeration;

/**
 * A Manager manages Principals and Users.  It can maintain one or more
 * Sources from which it attempts to locate and return Principals and Users.
 */
public interface Manager<T> {

  /**
   * Adds a source to this manager.
   */
  public void addSource(Source<T> s);

  /**
   * Returns a User or Principal object by name.
   */
  public T get(String s);
  
  /**
   * Enumerates the names of all Users or Principals in this Manager.
   */
  public Enumeration<String> getNames();

  /**
   * Removes the source with the passed name.
   */
  public void removeSource(String name);

}
