package calrira.security;

/**
 * All objects managed by a Manager must have a way of uniquely
 * identifying the object.
 */
public interface ManagedObject {

  /**
   * Returns the unique name of this ManagedObject.  WARNING: This method
   * call should be as efficient as possible, likely O(1) and must not
   * throw an exception under ANY circumstances.
   */
  public String getName();


  /**
   * Must agree with equals, as for any object kept in hash-based collections.
   */
  public int hashCode();


  public boolean equals(Object obj);
}
