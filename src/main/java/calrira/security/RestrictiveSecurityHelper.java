package calrira.security;

import calrira.expr.CalriraSecurityException;
import calrira.java.JavaObject;
import calrira.object.CalriraObject;

/**
 * The SecurityHelper used for the sandbox (<code>--sandbox</code>), for
 * strings run by <code>eval</code>, and for strings evaluated as the divisor
 * of the format functions.  It lets a program compute but not reach the
 * computer it runs on or the interpreter's global state.
 * <P>
 * Allowed: defining functions, constructing and transforming expressions,
 * creating transformation rules, setting class-level variables, and calling
 * methods and writing fields of Calrira objects.
 * <P>
 * Denied: reading URLs (including files), including files with use,
 * writing files, creating Java objects, calling Java methods, reading static
 * Java fields, unsafeEval, printing, opening graphics windows and setting
 * global flags.
 */
public class RestrictiveSecurityHelper extends CalriraSecurityHelper {

  public static final RestrictiveSecurityHelper INSTANCE =
    new RestrictiveSecurityHelper(new BasicUser("sandbox"));

  private RestrictiveSecurityHelper(User user) {
    super(new BasicPermissionManager(true), user);

    // Everything not granted here is denied by the permission manager.
    allow(user, DefineFunctionResource.INSTANCE, PermissionTypeManager.EXEC);
    allow(user, ConstructExpressionCollection.INSTANCE, PermissionTypeManager.EXEC);
    allow(user, TransformExpressionResource.INSTANCE, PermissionTypeManager.EXEC);
    allow(user, TransformationRuleResource.INSTANCE, PermissionTypeManager.WRITE);
    allow(user, ClassVariableCollection.INSTANCE, PermissionTypeManager.WRITE);
  }

  private void allow(User user, Content c, PermissionType pt) {
    getPermissionManager().addPermission(new BasicPermission(c, user, pt, true));
  }

  /**
   * Calrira objects live entirely inside the interpreter, so calling their
   * methods is allowed; a wrapped Java object is checked like callJava.
   */
  public void checkCallMethod(CalriraObject obj, String methodName) throws CalriraSecurityException {
    if (obj instanceof JavaObject)
      checkCallJava(((JavaObject) obj).getObject().getClass().getName());
  }

  /**
   * Fields of Calrira objects live entirely inside the interpreter, so
   * writing them is allowed; those of a wrapped Java object are not.
   */
  public void checkWriteField(CalriraObject obj, String fieldName) throws CalriraSecurityException {
    checkCallMethod(obj, fieldName);
  }
}
