package calrira.security;

import java.util.Enumeration;

/**
 * A Group is a Principal that represents a group of Users.  Groups may
 * be composed of other Groups, or contain Users.<P>
 */

public interface Group extends Principal {

  /**
   * Enumerates this Group's child Groups.
   */
  public Enumeration<Group> getChildGroups();

  /**
   * Enumerates this Group's Users.  If a Group
   * contains a sub-group, the return of getUsers should contain
   * all the children, but not the subgroup's children.
   */
  public Enumeration<User> getUsers();

}
