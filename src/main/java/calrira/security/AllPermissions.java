package calrira.security;

/**
 * AllPermissions is the PermissionType that implies every other
 * PermissionType.  There is only one instance.
 */
public class AllPermissions implements PermissionType {

  private static final AllPermissions INSTANCE = new AllPermissions();

  private AllPermissions() { }

  public static AllPermissions getInstance() { return INSTANCE; }

  public String getName() { return "ALL"; }

  public String getShortName() { return "A"; }

  public boolean implies(PermissionType ptype) { return true; }
}
