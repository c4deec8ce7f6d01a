package calrira.security;

/**
 * Represents a Resource of the permission action of being able to
 * Use libraries.
 **/
public class UseResource extends BasicNode implements Resource {

  /**
   * A fixed name, so there is one Resource for using libraries.
   */
  private static final String NAME =  "Use";
  
  public static final UseResource
  INSTANCE = new UseResource();

  private UseResource() {
    super(NAME);
  }

}
