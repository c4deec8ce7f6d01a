package calrira.security;

/**
 * This interface is shared by both Principals and Content.  Each is managed
 * by a different calrira.security.Manager, but both represent data that is managed
 * by the security subsystem.  Each Node is part of a tree.  If Node n1
 * implies Node n2, then the tree representation of n1 is an ancestor
 * of n2:<br><br>
 *
 * &nbsp;&nbsp;&nbsp;&nbsp;n1.implies(n2)<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;exactly equivalent to<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;n1.isAncestor(n2)<br>
 * <br>
 *
 */
public interface Node extends ManagedObject {

  /**
   * Returns true if this Node implies <code>node n</code>.  This is
   * exactly equivalent to saying that this is an ancestor of node n.
   * Always returns true if <code>this.equals(n)</code>, but only maintains
   * <code>n.implies(this) -> n.equals(this)</code>.
   *
   * <PRE>
   *    (Equals implies Implies Equals)
   * </PRE>
   */
  public boolean implies(Node n);

  /**
   * Returns true if this Node is a group (i.e., contains other Node
   * objects as children).
   */
  public boolean isContainer();

}
