package calrira.security;

import java.util.Enumeration;

/**
 * ContainerNode is a node in Calrira's security system
 * which can have children.  It also can have children
 * added to it or children removed from it.
 */
public interface ContainerNode extends Node {

  /**
   * Gets an enumeration of the container children of this node.
   */
  Enumeration<ContainerNode> getContainerChildren();

  /**
   * Gets an enumeration of the terminal children of this node.
   */
  Enumeration<Node> getTerminalChildren();

  /**
   * Adds a child to this node.
   */
  void addChild(Node child) throws CannotAlterException;

  /**
   * Removes a child from this node's children.
   */
  void removeChild(Node child) throws CannotAlterException;
}
