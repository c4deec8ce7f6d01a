package calrira.units;

import java.util.Enumeration;

/**
 *  This is a generic Manager interface which allows adding sources and
 *  extracting things from those sources.  Managers can have multiple sources.
 */

public interface Manager<T> {
   /**
    *  Get an object from the manager under the given name.
    *
    *  @param objName the name of the object to get from the Manager
    *  @return the object within this manager with the given name, or
    *          null if the name does not exist.
    */
   public T get(String objName);

   /**
    *  Get an enumeration of the names of all objects within this manager.
    *  Since Manager objects pull their data from Source objects, this
    *  is the same as getting a set union of all of the names within each
    *  Source.
    *
    *  @return an Enumeration of Strings representing the names of each object
    *          within this Manager.
    */
   public Enumeration<String> getNames();

   /**
    *  This adds a new data Source to this Manager.  The precedence of
    *  Source objects is "first in, first out"; for example, if there's already
    *  an object with the given name in this Manager and a Source object
    *  is added with an object with that name, the first object is
    *  returned.
    *
    *  @param source A Source object used to retrieve the data
    *         for this Manager.
    */
   public void addSource(Source<T> source);


   /**
    *  This method removes the <code>Source</code> object with the given
    *  name from this <code>Manager</code>.
    *
    *  @param name the name of the source to remove.
    */
   public void removeSource(String name);


   /**
    *  This method gets the <code>Source</code> object with the given
    *  name, or null if it does not exist or is not provided by
    *  a Source added to this Manager.
    *
    *  @param name the name of the source to get.
    */
   public Source<T> getSource(String name);
}
