package calrira.security;

/**
 * Represents a resource used to create new java objects.
 **/
public class NewJavaResource extends BasicNode implements Content {

  public static final String PREFIX     = "newJava:";
  
  /**
   * new NewJavaResource("java.util.Vector") is named "newJava:java.util.Vector", which
   * NewJavaCollection implies.
   */
  public NewJavaResource(String name) {
    super(PREFIX + name);
  }

}
