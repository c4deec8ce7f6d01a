package calrira.security;

/**
 * A ContentCollection which implies all URLs serving as file:
 * paths.
 */
public class FileURLCollection extends Everything
  implements ContentCollection {

  private static final String NAME = "FileURLCollection";
  public static final FileURLCollection INSTANCE =
    new FileURLCollection();

  private FileURLCollection() {
    super();
  }

  public boolean implies(Node node) {
    // A literal prefix, not a shared constant: any name starting with "URL:file" matches,
    // case-sensitively.
    return node.getName().startsWith("URL:file");
  }

  public String getName() {
    return NAME;
  }
}
