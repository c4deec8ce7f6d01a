package calrira.graphics;

import calrira.expr.Environment;
import calrira.units.Unit;

import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

/**
 * A <code>GraphicsView</code> for printing drawables onto printers.
 */

public abstract class AbstractPrintingGraphicsView extends AWTGraphicsView implements Printable {

	//===== FIELDS =====

	/**
	 * A reference to the last used page format.
	 * It is kept between prints so the page format
	 * stays the same.
	 */
	private static PageFormat lastFormat = null;

	/**
	 * A page format available to subclasses.
	 */
	protected PageFormat pf = null;

	/**
	 * The environment in which this object is working.
	 */
	protected Environment env;

	/**
	 * The bounding box of this view.
	 */
	protected BoundingBox bbox;

	/**
	 * A flag indicating this view's bounding box needs to be recalculated.
	 */
	protected boolean boundingBoxNeedsRecalculation;

	/**
	 * The resolution of this device.  For printing, this is going to be 72
	 * dots per inch.
	 */
	private Unit resolution;

	//===== METHODS =====

	public AbstractPrintingGraphicsView(final Environment env) {
		super(env);
		this.env = env;
		bbox = null;
		// Starts true so the first getRendererBoundingBox computes the box.
		boundingBoxNeedsRecalculation = true;
		resolution = GraphicsUtils.get72PerInch(this.env);
	}

	public Unit getDeviceResolution() {
		return resolution;
	}

	public BoundingBox getRendererBoundingBox() {
		// This method never clears the flag; recalculateBoundingBox is expected to set bbox and
		// reset it.
		if (boundingBoxNeedsRecalculation) {
			recalculateBoundingBox();
		}

		return bbox;
	}

	public void drawableModified() {
		if (child != null) {
			child.drawableModified();
		}

		// Every modification of the drawable opens the page and print dialogs.
		requestPrint();
	}

	private void requestPrint() {
		PrinterJob job = PrinterJob.getPrinterJob();

		// lastFormat is static, so all printing views share it; the default page is used only on
		// the first print.
		if (lastFormat == null) {
			lastFormat = job.defaultPage();
		}

		// If the user cancels, pageDialog returns the format passed in, so the previous format is
		// kept.
		lastFormat = job.pageDialog(lastFormat);

		job.setPrintable(this, lastFormat);

		boolean ok = job.printDialog();

		// Printing happens only when the user confirms the print dialog.
		if (ok) {
			try {
				job.print();
			} catch (PrinterException ex) {
				System.out.println(ex);
			}
		}
	}

	public void rendererResized() {
		if (parent != null) {
			parent.rendererResized();
		}
	}

	public abstract int print(Graphics g, PageFormat pf, int pageIndex) throws PrinterException;

	protected abstract void recalculateBoundingBox();
}
