package calrira.function;

import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.ListExpression;
import calrira.object.CalriraObject;

import java.util.Enumeration;

/**
 * Defines an interface for a class that maintains all of the function sources
 * in an execution context and is capable of executing them.
 */
public interface FunctionManager {

  /**
   * Adds a function source to the function manager.
   * @param fs the function source to add
   * @param allowReplace if true, any functions of the function source can override
   *                     any other functions with the same name.  If not, there is expected to
   *                     be no overlap between the new functions and the existing functions.
   */
  public void addFunctionSource(FunctionSource fs, boolean allowReplace);

  /**
   * Given a function name and a list of argument expressions, calls the most appropriate
   * function with those arguments.
   * @param name the name of the function to call
   * @param env the environment of the function
   * @param args the list of arguments, or null if there are no arguments
   * @param obj the object that is the receiver for this method
   * @param useCache if true, use a cached function binding from the last call to this function
   * @param cacher the object that can cache the function binding
   * 
   * @return the return value of the function or null if there was no return value
   *
   * @throws calrira.expr.EvaluationException on an error that occurred during execution,
   * such as incorrect argument count
   */
  public Expression execute(String name,
                            Environment env,
                            ListExpression args,
                            CalriraObject obj,
			    boolean useCache,
			    FunctionCacher cacher)
    throws EvaluationException;

  /**
   * Given a function definition and a list of argument expressions, calls the
   * specified function with those arguments.
   * @param fd the function definition to use
   * @param env the environment of the function
   * @param args the list of arguments, or null if there are no arguments
   * @param evaluateArgs if true, evaluate all of the arguments before calling the function.
   * @param obj the object that is the receiver for this method, or null if not a method call
   * @param useCache if true, use a cached function binding from the last call to this function
   * @return the return value of the function or null if there was no return value
   *
   * @throws calrira.expr.EvaluationException on an error that occurred during execution,
   * such as incorrect argument count
   */
  public Expression execute(FunctionDefinition fd,
                            Environment env,
                            Expression args,
                            boolean evaluateArgs,
                            CalriraObject obj,
			    boolean useCache)
    throws EvaluationException;
    
  /**
   * Returns an enumeration over all of the function descriptors in this
   * function manager.
   */
  public Enumeration<FunctionDescriptor> getFunctionDescriptors();

  /**
   * Returns the function source with the specified name
   */
  public FunctionSource getFunctionSource(String name);

  /**
   * Returns a function definition that represents the best match for this
   * function name with the specified number of arguments.
   *
   * @return null if there is no function with this name and that many arguments
   */
  public FunctionDefinition getBestMatch(String name, int nargs, Environment env) throws RequiresArgumentsException;

  /**
   * Pops the most recently-added function source from a stack.
   */
  public void popFunctionSource();

  /**
   * Pushes a new object as the THIS object.  This intercepts all of the
   * method calls for this object.
   */
  public void pushObject(CalriraObject obj);

  /**
   * Pops the object that was most recently pushed with pushObject
   * and restores what was previously here (if anything).
   */
  public CalriraObject popObject();

  /**
   * Returns the object that is currently bound to "this", or null if none
   */
  public CalriraObject getObject();

}
