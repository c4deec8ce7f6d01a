package calrira.function;

/**
 * A FunctionSource to which new function definitions can be added.
 */
public interface WritableFunctionSource extends FunctionSource {

  /**
   * Adds a function definition under the specified name.  A definition with the
   * same name and number of arguments replaces the earlier one.
   *
   * @param name The name of the function.
   * @param fdf  The function definition providing the function.
   */
  public void addFunctionDefinition(String name, FunctionDefinition fdf);

}
