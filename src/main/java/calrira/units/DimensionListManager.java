package calrira.units;

import java.util.Enumeration;

/**
 * Manages a database of named DimensionList definitions.
 */
public interface DimensionListManager {
   public DimensionList getDimensionList (String name);

   /**
    * For a given DimensionList, looks for a description of that
    * DimensionList.
    */
   public String getName (DimensionList dimensionList);

   /**
    * Like getName, but gives fallback text instead of null; BasicDimensionListManager returns
    * "unknown unit type".
    */
   public String getNameOrDefault (DimensionList dimensionList);

   /* enumerates the names of all defined DimensionLists */
   public Enumeration<String> getNames ();

   public void addDefinition (String name, DimensionList dimensionList) throws ExistsException;
}
