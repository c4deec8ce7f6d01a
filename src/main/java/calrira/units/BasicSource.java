/*
 * A named Source backed by a Hashtable: add stores or replaces the object for a name, and get and
 * getNames read it back. Hashtable rejects null keys and values with NullPointerException.
 */
package calrira.units;

import java.util.Enumeration;
import java.util.Hashtable;

/* Basic object source, used with any Manager */
public class BasicSource<T> implements Source<T> {
   private String name;
   private Hashtable<String, T> map;

   public BasicSource (String name) {
      this.name = name;
      map = new Hashtable<String, T>();
   }

   public String getName() {
      return name;
   }

   public T get (String name) {
      return map.get(name);
   }

   public Enumeration<String> getNames () {
      return map.keys();
   }

   public void add (String name, T obj) {
      map.put (name, obj);
   }
}
