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
 * is the printable region of the page format.
 */

public class SimplePrintingGraphicsView extends AbstractPrintingGraphicsView implements Printable, BackgroundChangedListener {


   /** 
    *  Creates the view and registers itself as its own background listener.
    */
   public SimplePrintingGraphicsView(Environment env) {
      super(env);
      // Background changes are painted straight onto the page's Graphics.
      setBackgroundChangedListener(this);
   }

   public void backgroundChanged(CalriraColor fc) {

      // Until a Graphics has been set, a background change paints nothing.
      if (g != null) {
         // Save old color
         Color c = g.getColor();

         // Construct correct color the same way as the main graphics renderer
         Color swingColor = new Color(fc.getPacked(), true);
         g.setColor(swingColor);
         // This fills the whole page, not just the imageable area. The int casts drop fractional
         // points.
         g.fillRect(0, 0, (int) pf.getWidth(), (int) pf.getHeight());
         // The previous color is restored so later drawing keeps its color.
         g.setColor(c);
      }
   }

   public int print(Graphics g, PageFormat pf, int pageIndex) throws PrinterException
   {
      // Only a single page is printed.
      if (pageIndex > 0) {
         // Only page index 0 exists.
         return Printable.NO_SUCH_PAGE;
      }
      else
      {
         setGraphics(g);
         // pf must be set before paintRequested, because recalculateBoundingBox reads it.
         this.pf = pf;
         
         // The PageFormat may differ between print calls, so the box is rebuilt each time.
         boundingBoxNeedsRecalculation = true; // Force it to recalculate the bounding box.

         paintRequested();
		  
         return Printable.PAGE_EXISTS;

      }
   }


  /** Calculates the bounding box based on the page format.  Overrides superclass. */
  protected synchronized void recalculateBoundingBox() {
    if (boundingBoxNeedsRecalculation) {

      // With no PageFormat, bbox is left as it was and the flag stays set, so the next call tries
      // again.
      if (pf == null) {
        System.out.println("SimplePrintingGraphicsView.recalculateBoundingBox: no PageFormat object.");
      } else {

         try {

           // remember, imageable area starts at imageableX and goes to
           // imageableX + imageableWidth
           bbox = new BoundingBox(DimensionlessUnit.construct(pf.getImageableX()),
                                  DimensionlessUnit.construct(pf.getImageableY()),
                                  DimensionlessUnit.construct(pf.getImageableWidth()+pf.getImageableX()),
                                  DimensionlessUnit.construct(pf.getImageableHeight()+pf.getImageableY()));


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

         // After a failure bbox is null and is not retried until the flag is set again.
         boundingBoxNeedsRecalculation = false;
      }
    }
  }

}
