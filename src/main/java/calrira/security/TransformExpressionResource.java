package calrira.security;

/**
 * Represents a Resource of the permission action of being able to
 * transform an expression.
 **/
public class TransformExpressionResource extends BasicNode implements Content {

  /**
   * A fixed name, so there is one transform-expression Content.
   */
  public static final String PREFIX    = "TransformExpression";
 
  public static final TransformExpressionResource
  INSTANCE = new TransformExpressionResource();

  private TransformExpressionResource() {
    super(PREFIX);
  }

}
