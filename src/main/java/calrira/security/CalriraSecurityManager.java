package calrira.security;

/**
 * The collection of managers and factories that make up one instance of
 * Calrira's security subsystem.
 */
public interface CalriraSecurityManager {

  public Manager<User> getUserManager();

  public Manager<Group> getGroupManager();

  public PrincipalManager getPrincipalManager();

  public Manager<Resource> getResourceManager();

  public Manager<ContentCollection> getContentCollectionManager();

  public ContentCollectionFactory getContentCollectionFactory();

  public ContentManager getContentManager();

  public PermissionManager getPermissionManager();

  public PermissionFactory getPermissionFactory();

  public PermissionRemover getPermissionRemover();
}
