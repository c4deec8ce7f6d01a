package calrira.security;

/**
 * Represents a Resource of the permission action of being able to
 * perform unsafe evaluations.
 **/
public class UnsafeEvalResource extends BasicNode implements Resource {

  /**
   * A fixed name, so there is one unsafe-eval Resource.
   */
  private static final String NAME =  "UnsafeEval";
  
  public static final UnsafeEvalResource
  INSTANCE = new UnsafeEvalResource();

  private UnsafeEvalResource() {
    super(NAME);
  }

}
