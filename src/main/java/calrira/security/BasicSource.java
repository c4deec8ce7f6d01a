/*
 * Holds named values in a hashtable keyed by name; get returns null for an unknown name, and
 * getNames enumerates the keys.
 */
package calrira.security;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * BasicSource is a basic implementation of a calrira.security.Source.
 */
public class BasicSource<T> implements Source<T> {

  public String name = null;
  private Hashtable<String, T> nameTable = null;

  public BasicSource(String name) {
    this.name = name;
    nameTable = new Hashtable<String, T>();
  }

  /**
   * Hashtable rejects null keys, so a null name throws NullPointerException.
   */
  public T get(String name) {
    return nameTable.get(name);
  }

  public Enumeration<String> getNames()
  {
    return nameTable.keys();
  }

  public String getName() {
    return name;
  }

}
