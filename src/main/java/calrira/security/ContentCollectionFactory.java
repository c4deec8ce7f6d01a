package calrira.security;

/**
 * ContentCollectionFactory is the interface for creating new
 * ContentCollections.
 */
public interface ContentCollectionFactory {

  /**
   * Throws ExistsException when an item with that name already exists.
   */
  ContentCollection createContentCollection(String name)
    throws ExistsException, CannotCreateException;

}
