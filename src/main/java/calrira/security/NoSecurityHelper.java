/*
 * Implements SecurityHelper with an empty body for every check, so each check returns normally and
 * no CalriraSecurityException is raised from here. Callers can pass INSTANCE wherever a
 * SecurityHelper is expected when no checks are wanted.
 */
package calrira.security;

import calrira.object.CalriraObject;

import java.io.File;
import java.net.URL;

public class NoSecurityHelper implements SecurityHelper {

  /**
   * The single shared instance; the private constructor below keeps it the only one.
   */
  public static final NoSecurityHelper INSTANCE = new NoSecurityHelper();

  private NoSecurityHelper() {}

  /**
   * The passed URL is ignored, as are the arguments of every check below.
   */
  @Override
  public void checkRead(URL f) {}

  @Override
  public void checkUnsafeEval() {}

  @Override
  public void checkUse() {}

  @Override
  public void checkNewJava(String classname) {}

  @Override
  public void checkCallJava(String classname) {}

  @Override
  public void checkStaticJava(String classname) {}

  @Override
  public void checkDefineFunction() {}

  @Override
  public void checkSetGlobalFlag() {}

  @Override
  public void checkPrint() {}

  @Override
  public void checkWrite(File f) {}

  @Override
  public void checkOpenGraphicsWindow() {}

  @Override
  public void checkConstructExpression(String str) {}

  @Override
  public void checkTransformExpression() {}

  @Override
  public void checkCreateTransformationRule() {}

  @Override
  public void checkSetClassLevelVariable(String className, String varName) {}

  @Override
  public void checkCallMethod(CalriraObject obj, String methodName) {}

  @Override
  public void checkWriteField(CalriraObject obj, String fieldName) {}

}
