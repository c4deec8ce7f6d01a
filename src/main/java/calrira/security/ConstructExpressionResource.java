package calrira.security;

/**
 * ConstructExpressionResource represents the construction of
 * a new expression of a given type from inside Calrira.
 *
 * The name for a ConstructExpressionResource is "ConstructExpression"
 * followed by a colon and the name of the expression type to be
 * constructed.
 */
public class ConstructExpressionResource extends BasicNode
  implements Content {

  public static final String PREFIX = "ConstructExpression:";

  public ConstructExpressionResource(String expressionType) {
    // The colon belongs to PREFIX, so type "X" gives "ConstructExpression:X".
    super(PREFIX + expressionType);
  }
}
