package calrira.security;

/**
 * DefineFunctionResource is the "magic" resource which represents
 * the ability to define functions in a given context.
 * The name for this resource is always "DefineFunction".
 */
public class DefineFunctionResource extends BasicNode implements Resource {
  private static final String NAME = "DefineFunction";
  /**
   * The only instance; the constructor is private, so every check uses this one object.
   */
  public static final DefineFunctionResource INSTANCE =
    new DefineFunctionResource();

  private DefineFunctionResource() {
    super(NAME);
  }
}
