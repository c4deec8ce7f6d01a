package calrira.security;

/**
 * A basic implementation of a terminal Node (one without children),
 * identified by its name.  A BasicNode implies only itself.
 */
public class BasicNode implements Node {

  private String name;

  public BasicNode(String name) {
    this.name = name;
  }

  public String getName() { return name; }

  /**
   * A terminal node has no descendants, so it implies only a node equal
   * to itself.
   */
  public boolean implies(Node n) {
    return equals(n);
  }

  public boolean isContainer() { return false; }

  /**
   * Nodes of the same class with the same name are equal, so a resource
   * built anew for each check equals the one a permission was granted on.
   */
  public boolean equals(Object o) {
    return (o != null) && (o.getClass() == getClass()) &&
      ((Node)o).getName().equals(name);
  }

  public int hashCode() {
    return name.hashCode();
  }
}
