package calrira.security;

public class StaticJavaCollection extends Everything implements ContentCollection {

  private static final String NAME = "StaticJavaCollection"; 

  public static final StaticJavaCollection INSTANCE
  = new StaticJavaCollection();

  private StaticJavaCollection() {
    super();
  }

  /**
   * Returns true if the passed object starts with "staticJava:"
   **/
  public boolean implies(Node n) {
    // Matches by name prefix alone, so any Node named with "staticJava:" is implied.
    return n.getName().startsWith(StaticJavaResource.PREFIX);
  }

  /**
   * There is only one instance of this class in the entire system, so
   * we return the name "StaticJavaCollection".
   **/
  public String getName() {
    // The name is fixed, so content tables file this collection under one key.
    return NAME;
  }
}
