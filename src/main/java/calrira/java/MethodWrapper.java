package calrira.java;

import java.lang.reflect.Method;

/**
 * This is a wrapper for java.lang.reflect.Methods so that we can
 * convert these to FunctionDefinitions lazily.
 *
 */
public class MethodWrapper
{
   /**
    * The Java method that this wraps.
    */
   private Method method;

   /**
    * The JavaFunctionDefinition for this Method.  May be null
    */
   private JavaFunctionDefinition functionDef;

   public MethodWrapper(Method method)
   {
      this.method = method;

      // This will be populated lazily because many will probably
      // never be needed.
      this.functionDef = null;
   }

   /**
    * Resets the Method and FunctionDefinition for this MethodWrapper.
    */
   public void reset(Method method, JavaFunctionDefinition functionDef)
   {
      // Passing a null functionDef makes the next getFunctionDefinition() rebuild it from the new
      // Method.
      this.method = method;
      this.functionDef = functionDef;
   }

   /**
    * Returns the java reflection Method for this wrapper.
    */
   public Method getMethod()
   {
      return method;
   }

   public JavaFunctionDefinition getFunctionDefinition()
   {
      if (functionDef == null)
      {
         // The definition is built on first request and then reused until reset() replaces it.
         functionDef = new JavaFunctionDefinition(this);
      }

      return functionDef;
   }
} //// end class MethodWrapper
