package calrira.security;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A basic implementation of a ContainerNode: a named node that holds
 * container and terminal children, and implies itself and everything its
 * children imply.
 */
public class NonTerminalNode extends BasicNode implements ContainerNode {

  private Vector<ContainerNode> containerChildren = new Vector<ContainerNode>();
  private Vector<Node> terminalChildren = new Vector<Node>();

  public NonTerminalNode(String name) {
    super(name);
  }

  public boolean isContainer() { return true; }

  /**
   * True if n equals this node or is implied by one of its children.
   */
  public boolean implies(Node n) {
    if (equals(n))
      return true;

    int size = containerChildren.size();
    for (int i=0; i<size; i++)
      if (containerChildren.elementAt(i).implies(n))
        return true;

    return terminalChildren.contains(n);
  }

  public Enumeration<ContainerNode> getContainerChildren() {
    return containerChildren.elements();
  }

  public Enumeration<Node> getTerminalChildren() {
    return terminalChildren.elements();
  }

  /**
   * Adds a child.  A container that already implies this node would make
   * a cycle and is refused with a CycleExistsException.
   */
  public void addChild(Node child) throws CannotAlterException {
    if (child instanceof ContainerNode) {
      ContainerNode c = (ContainerNode) child;
      if (c.implies(this))
        throw new CycleExistsException("Adding " + child.getName() + " to " +
                                       getName() + " would create a cycle.");
      if (!containerChildren.contains(c))
        containerChildren.addElement(c);
    } else if (!terminalChildren.contains(child))
      terminalChildren.addElement(child);
  }

  public void removeChild(Node child) throws CannotAlterException {
    if (child instanceof ContainerNode)
      containerChildren.removeElement(child);
    else
      terminalChildren.removeElement(child);
  }
}
