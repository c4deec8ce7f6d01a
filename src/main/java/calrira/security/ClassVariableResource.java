package calrira.security;

/**
 * ClassVariableResource is a node representing a class-level
 * variable and its use in Calrira.  These resources represent
 * the need to read and write to a variable directly at the
 * class level.
 *
 * The name for a ClassVariableResource is "ClassVariable:"
 * followed by the class name, a dot, and the name of the variable.
 * For example, "ClassVariable:java.lang.Error.WHOOPS"
 */
public class ClassVariableResource extends BasicNode implements Content {

  public static final String PREFIX = "ClassVariable:";

  public ClassVariableResource(String className, String variableName) {
    // For example, class a.B and variable c give "ClassVariable:a.B.c". Class names contain dots,
    // so the split point cannot be recovered from the name.
    super(PREFIX + className + "." + variableName);
  }
}
