/*
 * A singleton collection that implies any node whose name starts with the FileResource prefix.
 */
package calrira.security;

/**
 * A ContentCollection which implies all FileResources.
 */
public class FileCollection extends Everything
  implements ContentCollection {

  private static final String NAME = "FileCollection";
  public static final FileCollection INSTANCE =
    new FileCollection();

  private FileCollection() {
    super();
  }

  /**
   * Example: a FileResource for /tmp/a is named "File:/tmp/a", so this returns true.
   */
  public boolean implies(Node node) {
    return node.getName().startsWith(FileResource.PREFIX);
  }

  public String getName() {
    return NAME;
  }
}
