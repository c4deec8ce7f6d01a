package calrira.function;

import calrira.expr.ListExpression;

/**
 * Defines a signature for a function (i.e., what the user specifies to call it)
 */
public class FunctionSignature {

  private String name;
  private ListExpression argList; // ArgumentExpression

  public FunctionSignature(String name, ListExpression argList) {
    this.name = name;
    this.argList = argList;
  }

  /**
   * Returns the name of the function.
   */
  public String getName() {
    return name;
  } 

  public ListExpression getArgumentList() {
    return argList;
  } 

  /**
   * Returns the string representation of this object.  The representation shouldn't be
   * relied on to be of a particular format.
   */
  public String toString() {
    // Only the argument count is shown: a function f with two arguments gives "f[2 arguments]",
    // and one argument gives "f[1 arguments]".
    StringBuffer buf = new StringBuffer(name + "[");
    buf.append(argList.getChildCount() + " arguments");
    buf.append("]");
    return new String(buf);
  }
}
