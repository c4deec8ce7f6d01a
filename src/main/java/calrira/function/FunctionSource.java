package calrira.function;

import calrira.expr.Environment;
import calrira.expr.ListExpression;
import calrira.object.AmbiguousMethodException;

import java.util.Enumeration;

/**
 * This interface provides methods for retrieving functions from functions sources.
 */
public interface FunctionSource {

  /**
   * Returns a String representation of the name of this source.
   */
  public String getName();
  
  /**
   * Gets the best match for the function with the specified name and an ordered list of
   * arguments.  This is a test for particular argument types, e.g. Java methods, where the
   * position of an argument of a certain type (e.g. a long vs. an int) is significant.
   */
  public FunctionDefinition getBestMatch(String name, ListExpression args, Environment env)
                    throws AmbiguousMethodException;
  
  /**
   * Gets the best match based on only the number of arguments.
   */
  public FunctionDefinition getBestMatch(String name, int nargs, Environment env)
                    throws RequiresArgumentsException;

  /**
   * Returns an enumeration over all of the function descriptors offered by this
   * object.
   */
  public Enumeration<FunctionDescriptor> getFunctionDescriptors();
  
}
