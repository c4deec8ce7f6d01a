package calrira.security;

/**
 * A basic implementation of a ContentManager which
 * takes a Manager<ContentCollection> and a Manager<Resource>
 * in its constructor.
 * The get method is implemented by looking up the name in the
 * ContentCollection manager, and, if not found there, in the Resource
 * manager.
 */
public class BasicContentManager implements ContentManager {

  private Manager<ContentCollection> contentCollectionManager = null;
  private Manager<Resource> resourceManager = null;

  /**
   * Package-private; created by the security manager.
   */
  BasicContentManager (Manager<ContentCollection> contentCollectionManager,
		       Manager<Resource> resourceManager) {
    this.contentCollectionManager = contentCollectionManager;
    this.resourceManager = resourceManager;
  }

  /**
   * Collections take precedence. A name held by both managers resolves to the ContentCollection,
   * and null is returned when neither manager knows the name.
   */
  public Content get(String name) {
    Content c = contentCollectionManager.get(name);
    if (c == null) c = resourceManager.get(name);

    return c;
  }
}
