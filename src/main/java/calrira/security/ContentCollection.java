package calrira.security;

import java.util.Enumeration;

/**
 * ContentCollections are Nodes which _may_ contain other ContentCollections
 * and also _may_ contain Resources.
 */
public interface ContentCollection extends Content, ContainerNode {

  /*
   * Gets an enumeration of the ContentCollections contained in this
   * ContentCollection.
   */
  Enumeration<ContentCollection> getChildCollections();

  /**
   * Gets an enumeration of the Resources contained in this
   * ContentCollection.
   */
  Enumeration<Resource> getResources();
}
