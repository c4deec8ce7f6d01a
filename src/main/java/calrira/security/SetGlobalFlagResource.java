package calrira.security;

/**
 * Represents a Resource of the permission action of being able to set a
 * global flag.
 **/
public class SetGlobalFlagResource extends BasicNode implements Resource {

  /**
   * A fixed name, so there is one global-flag Resource.
   */
  private static final String NAME =  "SetGlobalFlag";
  
  public static final SetGlobalFlagResource
  INSTANCE = new SetGlobalFlagResource();

  private SetGlobalFlagResource() {
    super(NAME);
  }

}
