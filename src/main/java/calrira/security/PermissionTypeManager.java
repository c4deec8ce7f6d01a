package calrira.security;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This manages Calrira's first-class implementation of the PermissionType
 * interface.  PermissionTypeManager maintains the set of global
 * PermissionType definitions, looked up by full or short name.
 */
public class PermissionTypeManager {

  // constants
  public static final PermissionType READ = new BasicPermissionType("READ", "R");

  /**
   * WRITE and EXEC are not passed to addPermissionType. Name lookups return null for them, and
   * getPermissionTypes omits them.
   */
  public static final PermissionType WRITE = new BasicPermissionType("WRITE", "W");

  public static final PermissionType EXEC = new BasicPermissionType("EXEC", "X");

  public static final PermissionType ALL = AllPermissions.getInstance();

  private static Hashtable<String, PermissionType> fullNameHash;

  private static Hashtable<String, PermissionType> shortNameHash;

  /**
   * Not final, because it is built and given READ inside the static block before being registered.
   */
  public static ImpliedPermissionType EDIT;


  static {
    fullNameHash = new Hashtable<>();
    shortNameHash = new Hashtable<>();

    // define and fill up the other permissions....
    addPermissionType(READ);

    EDIT = new ImpliedPermissionType("EDIT", "E");
    // Runs during class initialization, in line with the rule that implied types are attached once
    // at startup.
    EDIT.addImpliedPermission(READ);
    addPermissionType(EDIT);

    addPermissionType(ALL);
  }


  private static void addPermissionType(PermissionType et) {
    // A later type with the same full or short name replaces the earlier one.
    fullNameHash.put(et.getName(), et);
    shortNameHash.put(et.getShortName(), et);
  }


  public static Enumeration<PermissionType> getPermissionTypes() {
    return fullNameHash.elements();
  }


  public static PermissionType getByFullName(String name) {
    return fullNameHash.get(name);
  }


  public static PermissionType getByShortName(String name) {
    return shortNameHash.get(name);
  }

}
