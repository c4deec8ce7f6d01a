package calrira.security;

import calrira.expr.CalriraSecurityException;

import java.io.File;
import java.net.URL;

/**
 * This abstract class is the implementation of the
 * SecurityHelper interface for the Calrira PermissionManager system.
 */
public abstract class CalriraSecurityHelper implements SecurityHelper {

  private PermissionManager permissionManager;
  /**
   * Fixed at construction. Every check below asks about this one user.
   */
  private User user;

  /**
   * Creates a new CalriraSecurityHelper with the specified
   * permission manager and user.
   */
  public CalriraSecurityHelper(PermissionManager permissionManager, User user) {
    this.permissionManager = permissionManager;
    this.user = user;
  }

  /**
   * Retrieves the permission manager for this helper.
   */
  public PermissionManager getPermissionManager() {
    return permissionManager;
  }

  /**
   * Checks whether the current context has the ability to read from
   * the specified URL, and throws a CalriraSecurityException if the
   * context does not.
   */
  public void checkRead(URL url) throws CalriraSecurityException {

    // Each check builds a resource from its argument and asks the permission manager about the
    // stored user. A denial throws, and success returns silently.
    if (!permissionManager.hasPermission(user, new URLResource(url),
                                         PermissionTypeManager.READ))
      throw new CalriraSecurityException("Cannot read URL: " + url.toString(),
                                       null);
  }

  /**
   * Checks whether the current context has the ability to use
   * the unsafeEval method.
   */
  public void checkUnsafeEval() throws CalriraSecurityException {
    // Singleton resources such as this one are checked for EXEC, so one grant covers every call.
    if (!permissionManager.hasPermission(user, UnsafeEvalResource.INSTANCE,
                                         PermissionTypeManager.EXEC))
      throw new CalriraSecurityException("Cannot perform unsafeEval", null);
  }

  /**
   * Checks whether the current context has the ability to use a use[]
   * statement to include a file.
   */
  public void checkUse() throws CalriraSecurityException {
    // Checks EXEC on the UseResource singleton; the file being included plays no part in the
    // check.
    if (!permissionManager.hasPermission(user, UseResource.INSTANCE,
                                         PermissionTypeManager.EXEC))
      throw new CalriraSecurityException("Cannot include file.",
                                       null);
  }

  /**
   * Checks whether the current context has the ability to create
   * new Java objects.
   */
  public void checkNewJava(String className) throws CalriraSecurityException {
    // Creating objects, calling methods and reading static fields are checked against three
    // separate resources, so granting one grants neither of the others.
    if (!permissionManager.hasPermission(user, new NewJavaResource(className),
                                         PermissionTypeManager.EXEC))
      throw new CalriraSecurityException("Cannot create Java object: " +
                                       className, null);
  }

  /**
   * Checks whether the current context has the ability to call
   * methods on Java objects of the specified class.
   */
  public void checkCallJava(String className) throws CalriraSecurityException {
    // The class name becomes "callJava:" plus the name, which CallJavaCollection implies.
    if (!permissionManager.hasPermission(user, new CallJavaResource(className),
                                         PermissionTypeManager.EXEC))
      throw new CalriraSecurityException("Cannot call methods on Java class: " +
                                       className, null);
  }

  /**
   * Checks whether the current context has the ability to access
   * static java fields.
   */
  public void checkStaticJava(String className) throws
  CalriraSecurityException {
    // Checked against StaticJavaResource, which is independent of the new-object and method-call
    // checks above.
    if (!permissionManager.hasPermission(user, new StaticJavaResource(className),
                                         PermissionTypeManager.EXEC))
      throw new CalriraSecurityException(
        "Cannot access static fields in class: " + className, null);
  }

  /**
   * Checks whether the current context has the ability to define
   * Calrira functions.
   */
  public void checkDefineFunction() throws CalriraSecurityException {
    // Checks EXEC on the DefineFunctionResource singleton, so the check is the same for every
    // function.
    if (!permissionManager.hasPermission(user, DefineFunctionResource.INSTANCE,
                                         PermissionTypeManager.EXEC))
      throw new CalriraSecurityException(
        "Cannot define functions due to security policy.", null);
  }

  /**
   * Checks EXEC on the SetGlobalFlagResource singleton; the flag being set plays no part.
   */
  public void checkSetGlobalFlag() throws CalriraSecurityException {
    if (!permissionManager.hasPermission(user, SetGlobalFlagResource.INSTANCE,
                                         PermissionTypeManager.EXEC))
      throw new CalriraSecurityException(
        "Cannot set global flags due to security policy.", null);
  }

  /**
   * Checks whether the current context can print to a printer.
   */
  public void checkPrint() throws CalriraSecurityException {
    // Checks EXEC on the PrintResource singleton; the printer plays no part.
    if (!permissionManager.hasPermission(user, PrintResource.INSTANCE,
                                         PermissionTypeManager.EXEC))
      throw new CalriraSecurityException(
        "Cannot print to printers due to security policy.", null);
  }

  /**
   * Checks whether the specified file can be written to.
   */
  public void checkWrite(File path) throws CalriraSecurityException {
    // Writing needs WRITE, not EXEC. The match is on the absolute path that FileResource builds.
    if (!permissionManager.hasPermission(user, new FileResource(path),
                                         PermissionTypeManager.WRITE))
      throw new CalriraSecurityException(
        "Cannot write to '" + path.getAbsolutePath() + "' due to security policy.",
        null);
  }

  /**
   * Checks if access to open a graphics window is granted.
   */
  public void checkOpenGraphicsWindow() throws CalriraSecurityException {
    // Checks EXEC on the GraphicsWindowResource singleton.
    if (!permissionManager.hasPermission(user, GraphicsWindowResource.INSTANCE,
                                         PermissionTypeManager.EXEC))
      throw new CalriraSecurityException(
        "Cannot create new graphics window due to security policy.", null);
  }

  /**
   * The expression type is embedded in the resource name, so permissions can be granted per type
   * or for all types through ConstructExpressionCollection.
   */
  public void checkConstructExpression(String expressionType)
  throws CalriraSecurityException {

    if (!permissionManager.hasPermission(user,
                                         new ConstructExpressionResource(expressionType),
                                         PermissionTypeManager.EXEC))
      throw new CalriraSecurityException(
        "Cannot construct a new expression of type \"" +
        expressionType +
        "\" due to security policy.", null);
  }

  /**
   * Checks EXEC on the TransformExpressionResource singleton.
   */
  public void checkTransformExpression() throws CalriraSecurityException {
    if (!permissionManager.hasPermission(user,
                                         TransformExpressionResource.INSTANCE,
                                         PermissionTypeManager.EXEC))
      throw new CalriraSecurityException(
        "Cannot transform expression due to security policy.", null);
  }

  /**
   * Creating a rule needs WRITE on the rule resource, not EXEC.
   */
  public void checkCreateTransformationRule() throws CalriraSecurityException {
    if (!permissionManager.hasPermission(user,
                                         TransformationRuleResource.INSTANCE,
                                         PermissionTypeManager.WRITE))
      throw new CalriraSecurityException(
        "Cannot create a new transformation rule due to security policy.", null);
  }

  /**
   * Checks WRITE on a ClassVariableResource named from the class and variable, which
   * ClassVariableCollection implies.
   */
  public void checkSetClassLevelVariable(String className, String varName) throws CalriraSecurityException {
    if (!permissionManager.hasPermission(user,
                                         new ClassVariableResource(className, varName),
                                         PermissionTypeManager.WRITE))
      throw new CalriraSecurityException(
        "Cannot access class-level variable " + className + "." + varName + " due to security policy.", null);
  }


}
