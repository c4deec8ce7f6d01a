package calrira.security;

/**
 * Wires the default managers together. Each getter returns the same instance for the life of this
 * object.
 */
public class BasicSecurityManager implements CalriraSecurityManager {

  private Manager<User> userManager = null;
  private Manager<Group> groupManager = null;
  private PrincipalManager principalManager = null;
  /**
   * contentCollectionFactory, permissionFactory and permissionRemover are never assigned, so their
   * getters return null.
   */
  private ContentCollectionFactory contentCollectionFactory = null;
  private Manager<Resource> resourceManager = null;
  private Manager<ContentCollection> contentCollectionManager = null;
  private ContentManager contentManager = null;
  private PermissionFactory permissionFactory = null;
  private PermissionManager permissionManager = null;
  private PermissionRemover permissionRemover = null;

  public BasicSecurityManager() {

    userManager = new BasicManager<User>();

    groupManager = new BasicManager<Group>();
    // Group lookups also consult MagicGroupSource as a source.
    groupManager.addSource(new MagicGroupSource());
    // Built from the same manager instances held above, so users and groups added later are
    // visible through it.
    principalManager = new BasicPrincipalManager(groupManager,
                                                 userManager);

    resourceManager = new BasicManager<Resource>();

    contentCollectionManager = new BasicManager<ContentCollection>();
    // Collection lookups also consult MagicCollectionSource as a source.
    contentCollectionManager.addSource(new MagicCollectionSource());

    contentManager = new BasicContentManager(contentCollectionManager,
                                             resourceManager);
    // true selects allow-then-deny checking.
    permissionManager = new BasicPermissionManager(true);
  }

  // Manager and Source retrieval methods

  public Manager<User> getUserManager() { return userManager; }

  public Manager<Group> getGroupManager() { return groupManager; }

  public PrincipalManager getPrincipalManager() {
    return principalManager;
  }

  public Manager<Resource> getResourceManager() { return resourceManager; }

  public Manager<ContentCollection> getContentCollectionManager() {
    return contentCollectionManager;
  }

  /*
   * Returns the ContentCollectionFactory of this SecurityManager,
   * which is currently null.
   */
  public ContentCollectionFactory getContentCollectionFactory() {
    return contentCollectionFactory;
  }

  /*
   * Returns a ContentManager object which manages all Resources
   * and ContentCollections in this SecurityManager.
   */
  public ContentManager getContentManager() { return contentManager; }

  /*
   * Returns the PermissionManager for this security manager.
   */
  public PermissionManager getPermissionManager() {
    return permissionManager;
  }

  /*
   * Returns the PermissionFactory of this security manager,
   * which is currently null.
   */
  public PermissionFactory getPermissionFactory() {
    return permissionFactory;
  }

  /*
   * Returns the PermissionRemover of this security manager,
   * which is currently null.
   */
  public PermissionRemover getPermissionRemover() {
    return permissionRemover;
  }
}
