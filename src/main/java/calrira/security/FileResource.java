package calrira.security;

import java.io.File;

/**
 * FileResource is a node representing the use of the file system.
 * These resources are primarily used in Calrira when writing to files.
 *
 * The name for a FileResource is "File:" followed by the absolute
 * path of the File.
 * For example, "File:/usr/local/java/bin/java".
 */
public class FileResource extends BasicNode implements Content {

  public static final String PREFIX = "File:";

  public FileResource(File file) {
    // Uses the absolute path, so relative and absolute forms of a file give one name.
    // getAbsolutePath does not resolve ".." or links.
    super(PREFIX + file.getAbsolutePath());
  }
}
