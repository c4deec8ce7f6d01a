package calrira.security;

import calrira.expr.EnumerationStacker;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Contains common functionality for a Manager: it searches its Sources in
 * the order they were added.
 */
public class BasicManager<T> implements Manager<T> {

  private Vector<Source<T>> sources = new Vector<Source<T>>();

  /**
   * Returns the object from the first source that holds the name, or null.
   */
  public T get(String name) {
    int size = sources.size();
    for (int i=0; i<size; i++) {
      T o = sources.elementAt(i).get(name);
      if (o != null)
        return o;
    }
    return null;
  }

  /**
   * Enumerates the names of each source in turn, so a name held by several
   * sources appears once per source.
   */
  public Enumeration<String> getNames() {
    EnumerationStacker<String> stacker = new EnumerationStacker<String>();
    int size = sources.size();
    for (int i=0; i<size; i++)
      stacker.addEnumeration(sources.elementAt(i).getNames());
    return stacker;
  }

  /**
   * Source names are unique; adding a source whose name is already present
   * does nothing.
   */
  public void addSource(Source<T> source) {
    if (getSource(source.getName()) == null)
      sources.addElement(source);
  }

  public void removeSource(String name) {
    Source<T> s = getSource(name);
    if (s != null)
      sources.removeElement(s);
  }

  public Source<T> getSource(String name) {
    int size = sources.size();
    for (int i=0; i<size; i++) {
      Source<T> s = sources.elementAt(i);
      if (s.getName().equals(name))
        return s;
    }
    return null;
  }
}
