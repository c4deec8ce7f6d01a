package calrira.security;

public class NewJavaCollection extends Everything implements ContentCollection {

  private static final String NAME = "NewJavaCollection"; 

  public static final NewJavaCollection INSTANCE
  = new NewJavaCollection();

  private NewJavaCollection() {
    super();
  }

  /**
   * Returns true if the passed object starts with "newJava:"
   **/
  @Override
  public boolean implies(Node n) {
    // Matches by name prefix alone, so any Node named with "newJava:" is implied.
    return n.getName().startsWith(NewJavaResource.PREFIX);
  }

  /**
   * There is only one instance of this class in the entire system, so
   * we return the name "NewJavaCollection".
   **/
  @Override
  public String getName() {
    // The name is fixed, so content tables file this collection under one key.
    return NAME;
  }
}
