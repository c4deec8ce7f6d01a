package calrira.security;

/**
 * ContentManager is the interface for handling get methods
 * for ContentCollections and Resources.
 */
public interface ContentManager {

  /**
   * BasicContentManager returns null when no content has that name.
   */
  Content get(String name);

}
