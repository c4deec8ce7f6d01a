package calrira.function;

import calrira.expr.Expression;

import java.util.Vector;

/**
 * One declared parameter of a function: its name, type, default value and constraint names.
 */
public interface FunctionArgument extends Expression {
  public final static String TYPE = "FunctionArgument";

  public String getName();
  public String getType();
  public Expression getDefaultValue();

  /**
   * Returns a list of the names of constraints for this symbol, or null if there are none.
   */
  public Vector<String> getConstraints();
}
