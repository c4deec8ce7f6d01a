package calrira.security;

/**
 * A basic implementation of a PrincipalManager which
 * takes a Manager<Group> and a Manager<User>
 * in its constructor.
 * The get method is implemented by looking up the name in the
 * Group manager, and, if not found there, in the User
 * manager.
 */
public class BasicPrincipalManager implements PrincipalManager {

  private Manager<Group> groupManager = null;
  private Manager<User> userManager = null;

  /**
   * Package-private; created by the security manager.
   */
  BasicPrincipalManager (Manager<Group> groupManager,
		       Manager<User> userManager) {
    this.groupManager = groupManager;
    this.userManager = userManager;
  }

  /**
   * Groups take precedence. A name that is both a group and a user resolves to the group, and null
   * is returned when neither manager has it.
   */
  public Principal get(String name) {
    Principal c = groupManager.get(name);
    if (c == null) c = userManager.get(name);

    return c;
  }
}
