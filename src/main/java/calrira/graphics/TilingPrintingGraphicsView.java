package calrira.graphics;

import calrira.errors.ConformanceException;
import calrira.expr.Environment;
import calrira.numeric.NumericException;
import calrira.numeric.OverlapException;
import calrira.units.DimensionlessUnit;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;

/**
 * Renders a GraphicsScene to 2D Graphics object once.  Special device: The bounding box
 * is the printable region of the page format.  Also, tiling.
 */

public class TilingPrintingGraphicsView extends AbstractPrintingGraphicsView implements Printable {
   private int hPages;
   private int vPages;

   private double usedPercent;
   

   public TilingPrintingGraphicsView(Environment env, int len_x, int len_y) {
      super(env);
      hPages = len_x;
      vPages = len_y;

      // Each tile advances by 95% of the imageable size, so neighbouring pages overlap. The float
      // literal widens to about 0.949999988, not exactly 0.95.
      usedPercent = 0.95f;
   }


   public int print(Graphics g, PageFormat pf, int pageIndex) throws PrinterException
   {
      // Pages beyond the tile count do not exist.
      if (pageIndex < hPages*vPages) {
         // Each page rebuilds the box from its own PageFormat.
         boundingBoxNeedsRecalculation = true; // Force it to recalculate the bounding box.
         setGraphics(g);
         this.pf = pf;

         // Pages run row by row. For example, with hPages=3, pageIndex 4 is row 1, column 1.
         int v_index = pageIndex / hPages;
         int h_index = pageIndex % hPages;

         CalriraColor fc = getBackgroundColor();
         if (fc != null) {

            // Save old color
            Color c = g.getColor();

            // Construct correct color the same way as the main graphics renderer
            Color swingColor = new Color(fc.getPacked(), true);
            g.setColor(swingColor);
            // The background is filled before translating, so it covers the whole physical page.
            g.fillRect(0, 0, (int) pf.getWidth(), (int) pf.getHeight());
            g.setColor(c);
         }


         // Shift the drawing so this page shows its tile; tiles overlap slightly.
         g.translate((int) (-pf.getImageableWidth() * h_index * usedPercent), (int) (v_index*-pf.getImageableHeight()*usedPercent));

         // Painting after the translation shifts the scene so that this page's tile lands on the
         // page.
         paintRequested();
		  
         return Printable.PAGE_EXISTS;

      }
      else
      {
         return Printable.NO_SUCH_PAGE;
      }
   }


  /** Calculates the bounding box based on the page format.  Overrides superclass. */
  protected synchronized void recalculateBoundingBox() {
    if (boundingBoxNeedsRecalculation) {

      if (pf == null) {
         // With no PageFormat, bbox is kept and the flag stays set, so the next call tries again.
         System.out.println("TilingPrintingGraphicsView.recalculateBoundingBox: no PageFormat object.");
      } else {

         try {
           // The box spans every tile from the imageable origin: one full page plus (n-1)
           // overlapped steps. For example, w=500 and hPages=3 give a width of 500 + 2*500*0.95 = 1450.
           double w = pf.getImageableWidth();
           double h = pf.getImageableHeight();
           bbox = new BoundingBox(DimensionlessUnit.construct(pf.getImageableX()),
                                  DimensionlessUnit.construct(pf.getImageableY()),
                                  DimensionlessUnit.construct(pf.getImageableX() + w + (hPages-1)*w*usedPercent),
                                  DimensionlessUnit.construct(pf.getImageableY() + h + (vPages-1)*h*usedPercent) );


         } catch (ConformanceException ce) {
            // This should never happen
            bbox = null;
         } catch (NumericException ne) {
            // This should never happen
            bbox = null;
         } catch (OverlapException oe) {
            // This should never happen
            bbox = null;
         }

         // After a failure bbox is null.
         boundingBoxNeedsRecalculation = false;
      }
    }
  }

}
