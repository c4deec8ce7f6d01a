package calrira.units;

import calrira.expr.InvalidArgumentException;
import calrira.text.StringUtils;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Maintains units and prefixes
 */
public abstract class BasicUnitManager  implements UnitManager {
   protected Manager<Unit> mgr = new BasicManager<Unit>();
   
   /* unit prefixes are hints for building missing units
      that are missing from the list.  Organized by the
      code point of a prefix (to optimize lookup by
      ordinal index based on the first character in the UnitName).

      Thus the nth entry of the vector contains an ordered-by-length
      Vector of prefix letters.
   */
   protected Vector<Vector<String>>  prefixVector;     /* vector of vector of (string) prefixes  */
   /**
    * Maps each prefix name to its unit; prefixVector only lists names, grouped by first code
    * point.
    */
   protected Hashtable<String, Unit>  prefixMap;     	/* table of prefix names mapping to user objects */

   public BasicUnitManager () {
      super ();
      prefixVector = new Vector<Vector<String>>();
      prefixMap = new Hashtable<String, Unit> ();
   }

   public Enumeration<String> getNames () {
      return mgr.getNames();
   }

   public void addUnitSource (Source<Unit> source) {
      mgr.addSource (source);
   }


   public void removeUnitSource (String name) {
      mgr.removeSource (name);
   }


   public Source<Unit> getUnitSource (String name) {
      return mgr.getSource (name);
   }

   /* To keep this simpler, we do NOT check for multiple occurrences of the
   same name. */
   public void addPrefix (String name, Unit prefixUnit) {
      Vector<String> v;
   	int chcode;
      // Lengths are counted in code points, so a supplementary character counts as one.
      int namelen = StringUtils.length(name);

      if (namelen == 0) return;  /* no prefix */

      try {
      	chcode = StringUtils.codePointAt (name, 0);
      } catch (InvalidArgumentException e) {
      	/* Error */
      	return;
      }

      /* see if prefix vector has slot for codePoint */

      if (chcode >= prefixVector.size()) {
         // Grows the vector to cover index chcode, and the new slots are null. For example, a
         // prefix starting with 'k' (code point 107) makes the size at least 108.
         prefixVector.setSize (chcode+ 1);
         v = null;
      } else {
         v = prefixVector.elementAt (chcode);
      }

      if (v != null) {
         int sz = v.size();
         /* decide where to put particular name.  List is
         ordered by name length.  Store in sorted list
         for efficiency.  Longer elements are upfront so as
         they can be found quickly.
         NOTE:  Length is computed in code points, not java
         length.*/
         prefixMap.put (name, prefixUnit);
         for (int i= 0; i < sz; i++)  {
            // The name goes before the first strictly shorter prefix, so longer prefixes come
            // first and equal lengths keep insertion order. For example, adding "mi" to ["m"]
            // gives ["mi", "m"].
            if (namelen > (StringUtils.length(v.elementAt(i)))) {
                  v.insertElementAt (name, i);
              return;
            }
         }
         /* isn't longer than any others */
         v.addElement (name);
         return;
      } else {
         // This is the first prefix for this code point; both branches write the map entry.
         v = new Vector<String>(1);
         v.addElement (name);
         prefixVector.setElementAt (v, chcode);
         prefixMap.put (name, prefixUnit);
         return;
      }
   }


   protected Vector<String> findPrefixMatches (String name) {
      /* Beware of units starting with
      prefix letters (like m for mega, p for pica, etc) */
      Vector<String> mv = null;
      // This is used only for the empty test, where char length and code-point length agree.
      int inpLen = name.length();

      if (inpLen == 0) return mv;  /* no prefix */

      int cp;
      try {
          cp = StringUtils.codePointAt(name, 0);   /* get first code point, not "char" */
      } catch (InvalidArgumentException e) {
          /* error in input name */
          return mv;
      }

      // Returns the stored vector itself, not a copy, so callers see later additions; slots with
      // no prefixes give null.
      if (cp < prefixVector.size()) {
         /* prefix vector has a slot for this code point */
         return prefixVector.elementAt(cp);
      }
      return mv;
   }
   
   /**
    * (Inherited)
    */
   public abstract Unit getUnit (String name);

}
