package calrira.units;

import calrira.numeric.CalriraInt;

import java.util.Hashtable;
import java.util.Vector;

/**
 * This class defines a dimension manager, which keeps track of the base units of measure
 * used (both common and custom user dimensions are allowed), and the indices of these
 * dimensions, as placed in DimensionList objects.  Thus objects that know
 * about the mapping between string dimensions and integer indices
 * can be passed around.
 */
public class BasicDimensionManager implements DimensionManager {
   private Vector<Dimension>  dimensions;   /* known dimensions, vector is indexed
                                              by a Dimension's INDEX */
   private Hashtable<String, Dimension>  nameMap;       /* lookup by name */
   /**
    * This always equals dimensions.size() - 1, and is -1 while empty.
    */
   private int highestIndex;    /* topmost index  */

   public BasicDimensionManager () {
      dimensions = new Vector<Dimension>();
      nameMap = new Hashtable<String, Dimension>();
      highestIndex = -1;
   }

   public Dimension getDimensionByName (String name) {
      return nameMap.get (name);
   }

            /**
             * Synchronized so that the name check, the append and the increment happen together,
             * keeping each Dimension's vector position equal to its exponent index.
             */
            public synchronized Unit addDimension (String name, String fundamentalUnitName
   ) throws ExistsException {
      if (nameMap.get (name) != null) throw new ExistsException();

      Dimension dim = new BasicDimension (name, fundamentalUnitName);
      
      nameMap.put (name, dim);
      dimensions.addElement (dim);
      highestIndex++;
      
      /* return basic unit list for new dimension */
      BasicDimensionList newDim = new BasicDimensionList(highestIndex);
      // The new unit has exponent 1 at the new index and 0 elsewhere, with scale one. For example,
      // the third dimension added gives [0,0,1].
      newDim.setIndexAt(highestIndex,1);
      return BasicUnit.construct (CalriraInt.ONE, newDim);
      
   }


      public int getIndex (Dimension dim) throws InvalidIndexException {
      // For BasicDimension, which does not override equals, this matches by identity.
      int t = dimensions.indexOf(dim);
      if (t == -1) throw new InvalidIndexException();
      return t;
   }

   public int getHighestIndex () {
   		return highestIndex;
   }

   public Dimension getDimensionByIndex (int i) {
      return dimensions.elementAt(i);
   }

}
