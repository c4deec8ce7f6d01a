package calrira.security;

import java.util.Enumeration;

/**
 * Everyone is a Group object that implies all User/Group Principals.
 * This includes any objects having a User or Group identity, regardless
 * of their class.
 * In particular, this Group is useful in writing high-level security
 * rules, where sub-tree access is to be granted regardless of group
 * or user identity.
 * Everyone is represented by the name "EVERYONE".
 */
public class Everyone extends Every implements Group {
  private static final String NAME = "EVERYONE";
  public static final Everyone INSTANCE = new Everyone();

  private Everyone() { }

  /**
   * Identity equality; the private constructor guarantees that INSTANCE is the only object equal
   * to it.
   */
  public boolean equals (Object o) { return (this == o); }

  public String getName() { return NAME; }

  /**
   * Returns null rather than an empty enumeration; the same applies to getUsers.
   */
  public Enumeration<Group> getChildGroups()
  {
    return null;
  }

  public Enumeration<User> getUsers()
  {
    return null;
  }
}
