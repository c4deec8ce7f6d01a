package calrira.parser;

/**
 * Provides a compile-time constant VERSION string that can be filled in
 * during the build process so that this information can be queried at runtime.
 */
public class CalriraVersion {
   public static final String VERSION = "${project.version}";
}
