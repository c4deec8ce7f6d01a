package calrira.security;

/**
 * A ContentCollection which implies all resources which serve to
 * control the call of Java objects from within Calrira.
 */
public class CallJavaCollection extends Everything
  implements ContentCollection {

  private static final String NAME = "CallJavaCollection";
  public static final CallJavaCollection INSTANCE =
    new CallJavaCollection();

  private CallJavaCollection() {
    super();
  }

  /**
   * Membership is decided by name prefix alone, so any node whose name starts with "callJava:" is
   * implied, whatever its class.
   */
  public boolean implies(Node node) {
    return node.getName().startsWith(CallJavaResource.PREFIX);
  }

  public String getName() {
    return NAME;
  }
}
