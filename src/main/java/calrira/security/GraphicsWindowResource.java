package calrira.security;

/**
 * This resource checks to see if the user has the ability to open a
 * graphics window and access the graphics subsystem.
 **/
public class GraphicsWindowResource extends BasicNode implements Content {

  /**
   * A fixed name with no per-instance suffix, so there is one graphics-window Content.
   */
  public static final String PREFIX    = "GraphicsWindow";
  
  public static final GraphicsWindowResource INSTANCE
  = new GraphicsWindowResource();

  private GraphicsWindowResource() {
    super(PREFIX);
  }

}
