package calrira.security;

/**
 * Represents a Resource of the permission action of being able to have
 * a custom transformation rule.
 **/
public class TransformationRuleResource extends BasicNode
implements Content {

  /**
   * A fixed name, so there is one transformation-rule Content.
   */
  public static final String PREFIX    = "TransformationRule";
  
  public static final TransformationRuleResource
  INSTANCE = new TransformationRuleResource();

  private TransformationRuleResource() {
    super(PREFIX);
  }

}
