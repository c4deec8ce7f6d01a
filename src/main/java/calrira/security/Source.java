package calrira.security;

import java.util.Enumeration;

/**
 * A source of managed objects, looked up by name.
 */
public interface Source<T> {

  /**
   * Returns the object by name.
   */
  public T get(String name);

  /**
   * Returns an enumeration of the names of all objects.
   */
  public Enumeration<String> getNames();

  /**
   * Gets the name of the source.  This name doesn't correspond to
   * the names of the various objects stored within the source.
   */
  public String getName();

}
