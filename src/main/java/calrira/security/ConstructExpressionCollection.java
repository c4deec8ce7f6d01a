package calrira.security;

/**
 * A ContentCollection which implies all resources which serve to
 * control the construction of new expressions.  The individual
 * ConstructExpressionResources represent the construction of
 * specific types of expressions.
 */
public class ConstructExpressionCollection extends Everything
implements ContentCollection {

  private static final String NAME = "ConstructExpressionCollection";
  public static final ConstructExpressionCollection INSTANCE =
    new ConstructExpressionCollection();

  private ConstructExpressionCollection() {
    super();
  }

  /**
   * Membership is by the "ConstructExpression:" name prefix alone, so this implies every
   * ConstructExpressionResource regardless of expression type.
   */
  public boolean implies(Node node) {
    return node.getName().startsWith(ConstructExpressionResource.PREFIX);
  }

  public String getName() {
    return NAME;
  }
}
