package calrira.security;

/**
 * This resource checks to see if the user has the ability to call
 * <code>print</code> objects.
 **/
public class PrintResource extends BasicNode implements Content {

  /**
   * A fixed name, so there is one print Content.
   */
  public static final String PREFIX    = "Print";
  
  public static final PrintResource INSTANCE
  = new PrintResource();

  private PrintResource() {
    super(PREFIX);
  }

}
