package calrira.security;

import java.util.Enumeration;

/**
 * Every is the common parent of the "magic" containers Everyone and
 * Everything, which imply every Node of their kind.  They hold no explicit
 * children and cannot be altered.
 */
public abstract class Every implements ContainerNode {

  /**
   * Implies every node.  Subclasses that imply only part of the tree
   * override this.
   */
  public boolean implies(Node n) { return true; }

  public boolean isContainer() { return true; }

  public int hashCode() { return getName().hashCode(); }

  /**
   * Returns null, as the children are not enumerable.
   */
  public Enumeration<ContainerNode> getContainerChildren() { return null; }

  public Enumeration<Node> getTerminalChildren() { return null; }

  public void addChild(Node child) throws CannotAlterException {
    throw new CannotAlterException("Cannot add children to " + getName());
  }

  public void removeChild(Node child) throws CannotAlterException {
    throw new CannotAlterException("Cannot remove children from " + getName());
  }
}
