package calrira.units;

import java.util.Enumeration;

/**
 *  This interface describes a Source of named data, such as Units.
 */

public interface Source<T> {
   /**
    *  Get the object for the given name from the source.
    *
    *  @param unitName the name of the object to get from the Source
    *  @return the object with the given name within this source, or
    *          null if the name does not exist.
    */
   public T get(String unitName);

   /**
    *  Get an enumeration of the names of all objects within this Source.
    *
    *  @return an Enumeration of Strings representing the names of each
    *          object within this Source.
    */
   public Enumeration<String> getNames();

   /**
    *  This method returns something sensible describing this source.
    */
   public String getName();
}
