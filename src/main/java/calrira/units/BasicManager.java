/*
 * Looks up objects by name across an ordered list of Source objects, where the first source that
 * returns a non-null value wins, so earlier-added sources shadow later ones. Names are enumerated
 * through BasicObjectEnumeration, which walks the sources via the package-level getSourceCount and
 * getSourceAtIndex.
 */
package calrira.units;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Contains common functionality for a Manager
 */
public class BasicManager<T>  implements Manager<T> {
   private Vector<Source<T>> sources;

   public BasicManager () {
      sources = new Vector<Source<T>>();
   }

   public T get (String name) {
   	T o;
   	int count = sources.size();

      // count is read once; if the vector shrinks during the loop, elementAt throws
      // ArrayIndexOutOfBoundsException and the search ends as not found.
      for (int i=0; i < count; i++) {
         o = null;
         try {
            o = sources.elementAt(i).get(name);
         } catch (ArrayIndexOutOfBoundsException e) {
            break;
         }

         if (o != null) return o;
      }
      /* fall-off return:  formally, must fail to find */
      return null;
   }


   public Enumeration<String> getNames () {
      return new BasicObjectEnumeration<T>(this);
   }

   int getSourceCount() {
      return sources.size();
   }

   Source<T> getSourceAtIndex (int ind) {
      return sources.elementAt(ind);
   }

   public void addSource (Source<T> source) {
   	int count = sources.size();
      String sn;

      // Sources are unique by name: a source whose name matches one already held is ignored, not
      // swapped in. Same count snapshot and index-exception skip as in get.
      for (int i=0; i < count; i++) {
         try {
            sn = sources.elementAt(i).getName();
            if (sn.equals(source.getName())) {
               /* currently, don't allow duplicates */
               return;
            }
         } catch (ArrayIndexOutOfBoundsException e) { }
      }
      sources.addElement(source);
   }


   public void removeSource (String name) {
   	int count = sources.size();

      for (int i=0; i < count; i++) {
         try {
            String sn = sources.elementAt(i).getName();
            if (sn.equals(name)) {
               // Only the first source with this name is removed; addSource keeps names unique, so
               // there is at most one.
               sources.removeElementAt (i);
               return;
            }
         } catch (ArrayIndexOutOfBoundsException e) { }
      }
   }


   public Source<T> getSource (String name) {
   	int count = sources.size();

      for (int i=0; i < count; i++) {
         try {
            Source<T> s = sources.elementAt(i);
            if (s.getName().equals(name)) return s;
         }
         catch (ArrayIndexOutOfBoundsException e) { }
      }

      /* not found */
      return null;
   }

}
