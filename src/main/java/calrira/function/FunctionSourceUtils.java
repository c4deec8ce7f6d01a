package calrira.function;

import java.util.Enumeration;

/**
 * A class for some utility functions to create FunctionSource objects.
 */
public class FunctionSourceUtils {
  /**
   * Constructs a new function source that inherits the base functions from fs and adds
   * the functions in ret to them.  If a function with the same name (and parameters)
   * exists in both, it uses the definition from ret.
   */
  public static WritableFunctionSource makeInheritedFunctionSource(FunctionSource fs,
                                                                   FunctionSource ret) {
    // The combined source takes its name from ret, the derived source.
    BasicFunctionSource newfs = new BasicFunctionSource(ret.getName(), false);

    // Order is important here, so that the more derived one overrides the base
    addFunctions(newfs, fs);
    // Written after fs, so where both define the same function, ret's definition is the last one
    // added.
    addFunctions(newfs, ret);
    return newfs;
  }

  /**
   * Adds all of the functions in from to to.
   */
  private static void addFunctions(WritableFunctionSource to, FunctionSource from) {
    Enumeration<FunctionDescriptor> e = from.getFunctionDescriptors();
    while (e.hasMoreElements()) {
      FunctionDescriptor fd = e.nextElement();
      // Copies each definition under its descriptor's name; the descriptor objects themselves are
      // not added.
      to.addFunctionDefinition(fd.getName(), fd.getFunctionDefinition());
    }
  }
}
