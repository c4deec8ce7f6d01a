/*
 * Pairs a numeric scale with a DimensionList. The constructor is private, so units come from
 * construct, which hands a list with no index slots (highest index -1) to DimensionlessUnit
 * instead.
 */
package calrira.units;

import calrira.numeric.Numeric;

public class BasicUnit implements Unit {
    private Numeric scale;
    private DimensionList dimensions;
    
        private BasicUnit (Numeric n, DimensionList dimensions) {
            this.scale = n;
            this.dimensions = dimensions;
        }
    
        public static Unit construct (Numeric n, DimensionList dlist) {
            if (dlist.getHighestIndex() == -1) { /* dimensionless */
                return DimensionlessUnit.construct (n);
            } else {
                return new BasicUnit (n, dlist);
            }
        }
    

    
        public Numeric getScale() {
            return scale;
        }
    
        public DimensionList getDimensionList() {
            return dimensions;
        }
}
