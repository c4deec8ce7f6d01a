/*
 * Keeps named DimensionList definitions in two structures: a hash table for lookup by name, and a
 * vector kept sorted by DimensionListMath.compare for the reverse lookup from a list to its name.
 * addDefinition fills both, and getName binary-searches the sorted vector, so the vector's order
 * must change only through insertDimensionList.
 */
package calrira.units;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Manages a lookup table of DimensionList objects by name
 */

public class BasicDimensionListManager implements DimensionListManager {
   private Hashtable<String, DimensionList>  nameMap = new Hashtable<String, DimensionList>();
   /**
    * Sorted ascending by DimensionListMath.compare; holds at most one pair per compare-equal list,
    * since insertion throws on a match.
    */
   private Vector<DimensionPair>  dimensionVect = new Vector<DimensionPair>();

   public BasicDimensionListManager () {
   }
   
   public DimensionList getDimensionList (String name) {
   	return nameMap.get(name);
   }

   /**
    * For a given DimensionList, looks for a description of that DimensionList
    */
   public String getName (DimensionList dimensionList) {
      String ret = null;
      int ind;

      try {
        ind = findNextLargest (dimensionList, false);
   	}
      catch (ExistsException E) {
      	/* should be findable */
      	return ret;
      }
      
      // findNextLargest returns the match index or else the insertion point; an insertion point
      // equal to size means the list sorts after every entry. Otherwise the entry there is
      // compare-equal or the next larger one, so the equals check picks the name or null, e.g.
      // entries [A, C] searched for B give index 1, C is not equal, so null.
      if (ind >= dimensionVect.size()) {
	      /* scanned entire list, no discovery even of equivalents */
         ret = null;
		} else {
      	DimensionPair dp = dimensionVect.elementAt(ind);
         ret = (DimensionListMath.equals(dp.getDimensionList(), dimensionList)) ?
         			dp.getName() : null;
      }
      return ret;
   }

   public String getNameOrDefault (DimensionList dimensionList) {
      String name = getName (dimensionList);
      return (name == null) ? "unknown unit type" : name;
   }
   
   public Enumeration<String> getNames () {
      return nameMap.keys();
   }

   public void addDefinition (String name, DimensionList unitList) throws ExistsException {
      // The name check comes first; the nameMap entry is stored before insertDimensionList, which
      // throws ExistsException when a compare-equal list is already in the vector.
      if (nameMap.get(name) != null) throw new ExistsException();

      nameMap.put (name, unitList);
      insertDimensionList (name, unitList);
   }

   //__________Internal implementation functions__________________________
   
   private void insertDimensionList (String name, DimensionList dimensionList) throws ExistsException {
      int ind = findNextLargest (dimensionList, true);
      dimensionVect.insertElementAt (new DimensionPair(name, dimensionList), ind);
   }


   /**
    * Binary search over the sorted vector: returns the index of a compare-equal entry (or throws
    * when failIfExists), else low, the first index whose entry is larger. With three entries all
    * smaller than l, low climbs to 3, which equals size, so insertion appends.
    */
   private int findNextLargest (DimensionList l, boolean failIfExists) throws ExistsException {
      /* binary search, looking for next largest item in list. */
      
      int low = 0, high = dimensionVect.size()-1;
      
      while (low <= high) {
          int mid = (low + high) / 2;
          int d = DimensionListMath.compare (l, dimensionVect.elementAt(mid).getDimensionList());
          if (d == 0)
              if (failIfExists) {
                  throw new ExistsException();
              } else {
                  return mid;
              }
          else if (d < 0)
              high = mid - 1;
          else if (d > 0)
              low = mid + 1;
      }
      return low;
   }

   private static class DimensionPair {
      private String name;
      private DimensionList  dList;

      private DimensionPair (String name, DimensionList dList) {
         this.name = name;
         this.dList = dList;
      }
      private  String  getName() {
         return name;
      }
      private DimensionList getDimensionList() {
         return dList;
      }
   }

}
