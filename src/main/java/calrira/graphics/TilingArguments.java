/*
 * Carries a page grid size for tiled printing, with a tile overlap passed on to PrintingArguments.
 */
package calrira.graphics;

import calrira.units.DimensionlessUnit;
import calrira.units.Unit;

/**
 * A simple container class for standard tiling arguments
 */

public class TilingArguments extends PrintingArguments {

   public int pagesWide;
   public int pagesHigh;

   public TilingArguments(int w, int h) {
      // When no overlap is given, the default is DimensionlessUnit.ONE.
      this(w, h, DimensionlessUnit.ONE);
   }
   public TilingArguments(int w, int h, Unit tileOverlap) {
      super(tileOverlap);
      pagesWide = w;
      pagesHigh = h;
   }     
}
