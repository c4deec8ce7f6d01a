package calrira.security;

import calrira.expr.CalriraSecurityException;
import calrira.object.CalriraObject;

import java.io.File;
import java.net.URL;

/**
 * Performs security checks on potentially unsafe operations.  Each check
 * throws a CalriraSecurityException if the operation is not allowed.
 **/
public interface SecurityHelper {

  /**
   * Always <code>read</code>, only a URL matters here.
   */
  public void checkRead(URL url) throws CalriraSecurityException;
  
  /**
   * Each check returns normally when the operation is allowed and throws CalriraSecurityException
   * otherwise.
   */
  public void checkUnsafeEval() throws CalriraSecurityException;
  
  public void checkUse() throws CalriraSecurityException;
  
  public void checkNewJava(String classname) throws CalriraSecurityException;
  
  public void checkCallJava(String classname) throws CalriraSecurityException;
  
  public void checkStaticJava(String classname) throws CalriraSecurityException;
  
  public void checkDefineFunction() throws CalriraSecurityException;
  
  public void checkSetGlobalFlag() throws CalriraSecurityException;
  
  public void checkPrint() throws CalriraSecurityException;
  
  public void checkWrite(File f) throws CalriraSecurityException;
  
  public void checkOpenGraphicsWindow() throws CalriraSecurityException;
  
  public void checkConstructExpression(String flag) throws CalriraSecurityException;
  
  public void checkTransformExpression() throws CalriraSecurityException;
  
  public void checkCreateTransformationRule() throws CalriraSecurityException;
  
  public void checkSetClassLevelVariable(String key, String value) throws CalriraSecurityException;
  
  public void checkCallMethod(CalriraObject obj, String methodName) throws CalriraSecurityException;
  
  public void checkWriteField(CalriraObject obj, String fieldName) throws CalriraSecurityException;

}
