package calrira.expr;

/**
 * The BasicExpressionType implements the ExpressionType interface for simple
 * types of expressions.
 */


public class BasicExpressionType implements ExpressionType {

  /**
   * Fixed at construction; getName returns exactly this string.
   */
  final private String name;

  public BasicExpressionType(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
