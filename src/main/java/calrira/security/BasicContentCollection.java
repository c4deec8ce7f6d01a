/*
 * A named content collection with no children: both child enumerations come back as null rather
 * than as empty enumerations.
 */
package calrira.security;

import java.util.Enumeration;

/**
 * A basic implementation of a ContentCollection, but doesn't
 * contain any children.
 */
public class BasicContentCollection extends NonTerminalNode
  implements ContentCollection {

  public BasicContentCollection(String name) {
    super(name);
  }

  public Enumeration<ContentCollection> getChildCollections() {
     return null;
  }

  public Enumeration<Resource> getResources() {
     return null;
  }

  /**
   * Equality is by name alone, against any ContentCollection, whatever its class.
   */
  public boolean equals (Object o) {
    return (o instanceof ContentCollection) ?
      ((ContentCollection)o).getName().equals(getName()) :
      false;
  }
}
