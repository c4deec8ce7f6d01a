package calrira.security;

import java.util.Enumeration;

/**
 * Everything is a ContentCollection object that implies all Content.
 * This includes any objects and any class-level variables, regardless
 * of their class.
 * In particular, this ContentCollection is useful in writing high-level
 * security rules, where sub-tree access is to be granted regardless
 * of Resource or ContentCollection identity.
 */
public class Everything extends Every implements ContentCollection {
  private static final String NAME = "EVERYTHING";
  public static final Everything INSTANCE = new Everything();

  /**
   * Protected so that the prefix-based collections can extend this class. They override implies
   * and getName.
   */
  protected Everything() { }

  /**
   * Identity equality, so each subclass singleton equals only itself, never EVERYTHING.
   */
  public boolean equals (Object o) { return (this == o); }

  public String getName() { return NAME; }

  public Enumeration<ContentCollection> getChildCollections()
  {
    return null;
  }

  public Enumeration<Resource> getResources()
  {
    return null;
  }
}
