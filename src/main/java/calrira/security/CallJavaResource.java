package calrira.security;

/**
 * CallJavaResource is a node representing a Java class and its
 * use in Calrira.  These resources represent the need to call
 * methods from inside Calrira using the Java Reflection API.
 *
 * Permission for a CallJavaResource is _independent_ of permissions
 * for NewJavaResource and StaticJavaResource.
 *
 * The name for a CallJavaResource is "callJava:"
 * followed by the fully-qualified name of the Java class.  For example,
 * "callJava:java.lang.Error".
 */
public class CallJavaResource extends BasicNode implements Content {

  public static final String PREFIX = "callJava:";

  public CallJavaResource(String className) {
    // CallJavaCollection matches this prefix, so changing it changes which resources that
    // collection implies.
    super(PREFIX + className);
  }
}
