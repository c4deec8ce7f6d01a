package calrira.security;

/**
 * Represents a resource used to statically access java methods and fields.
 **/
public class StaticJavaResource extends BasicNode implements Content {

  public static final String PREFIX     = "staticJava:";
  
  public StaticJavaResource(String name) {
    // new StaticJavaResource("java.lang.Math") is named "staticJava:java.lang.Math".
    super(PREFIX + name);
  }

}
