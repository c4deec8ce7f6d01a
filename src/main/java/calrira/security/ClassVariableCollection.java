package calrira.security;

/**
 * A ContentCollection which implies all resources which serve to
 * control the ability to read and write to a variable at the
 * class level.
 */
public class ClassVariableCollection extends Everything
  implements ContentCollection {

  private static final String NAME = "ClassVariableCollection";
  public static final ClassVariableCollection INSTANCE =
    new ClassVariableCollection();

  private ClassVariableCollection() {
    super();
  }

  /**
   * Membership is by the "ClassVariable:" name prefix alone. The match is case-sensitive and
   * ignores the node's class.
   */
  public boolean implies(Node node) {
    return node.getName().startsWith(ClassVariableResource.PREFIX);
  }

  public String getName() {
    return NAME;
  }
}
