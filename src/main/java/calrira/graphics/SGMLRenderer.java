/*
 * Base for renderers that write a picture as markup text to a file or stream, rather than to a
 * screen. The constructor records size, target and options, builds a bounding box from the origin
 * to width by height, and checks write permission for a file target. Each drawableModified call
 * rewrites the whole output: doRender opens a writer, derives the scale factors, then calls
 * printPreamble, paintRequested (parents and paint listeners) and printPostamble in that order,
 * and closes the writer. Subclasses supply coord and the preamble and postamble, and use the
 * shared writer plus the formatting helpers below.
 */
package calrira.graphics;

import calrira.errors.ConformanceException;
import calrira.expr.Environment;
import calrira.expr.CalriraSecurityException;
import calrira.numeric.CalriraInt;
import calrira.numeric.NumericException;
import calrira.numeric.OverlapException;
import calrira.units.BasicUnit;
import calrira.units.DimensionlessUnit;
import calrira.units.Unit;
import calrira.units.UnitMath;

import java.io.File;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

public abstract class SGMLRenderer extends AbstractGraphicsView {
    /**
     * Size of the user-unit view in both directions; physical width and height are mapped onto it
     * when they measure a length.
     */
    protected static final int viewWidth = 1000, viewHeight = 1000;

    ///////////////////////  STATE VARIABLES  ////////////////

    //  Input parameters
    protected Unit width;
    protected Unit height;
    protected Object outTo;
    protected boolean renderBackgroundTransparent;
    protected boolean antialiased = true;
    protected Environment env;
    protected String encoding = "UTF-8";

    // Input parameters
    protected String title;
    protected String id;
    protected boolean shouldGZIP;

    // Rendering state variables
    protected double globalAlpha = 1.0;

    /**
     * Null when width is not a length; set again on each render.
     */
    protected Unit hScale;  // Calcuated from width
    protected Unit vScale;  // Calculated from height

    protected boolean antialiasedText = true;

    protected CalriraColor color;
    protected CalriraColor background;

    protected String fontName;
    protected Unit fontHeight;
    protected int fontStyle;

    protected Unit strokeWidth;

    protected BoundingBox bbox;
    protected Unit resolution;

    protected java.io.PrintWriter writer;

    /**
     * Coordinates are rounded to this step, six decimal places, before they are printed.
     */
    protected static final DimensionlessUnit roundTo = DimensionlessUnit.construct(0.000001);

    // Allow standard 1000 x 1000 user units -- used to scale the image,
    // if possible.
    protected static final Unit defaultViewWidth = DimensionlessUnit.construct(viewWidth);
    protected static final Unit defaultViewHeight = DimensionlessUnit.construct(viewHeight);

    ///////////////////  CONSTRUCTORS  ///////////////////

    /**
     * Construct an SGML renderer that writes to the given file or stream.
     */
    protected SGMLRenderer(Environment env, Unit width, Unit height, Object outTo, String format,
            boolean renderBackgroundTransparent, String title, String id, boolean gzip) 
	    throws CalriraSecurityException {
        // Font and stroke start unset (null, style 0) until setFont or setStroke is called.
        this.env = env;
        this.renderBackgroundTransparent = renderBackgroundTransparent;
        this.title = title;
        this.id = id;
        this.shouldGZIP = gzip;
	this.width = width;
	this.height = height;
	this.fontName = null;
	this.fontHeight = null;
	this.fontStyle = 0;
	this.strokeWidth = null;

	// The box runs from a zero of the same dimensions as width and height up to width and height;
	// if any of the caught exceptions is thrown, bbox stays null.
	try {
	    Unit left = BasicUnit.construct(CalriraInt.ZERO, this.width.getDimensionList());
	    Unit top = BasicUnit.construct(CalriraInt.ZERO, this.height.getDimensionList());
	    this.bbox = new BoundingBox(left, top, this.width, this.height); 
	} catch (ConformanceException ce) {
        } catch (NumericException ne) {
        } catch (OverlapException oe) {
	}
        // Device resolution is fixed at 72 units per inch whatever the target.
        resolution = GraphicsUtils.get72PerInch(env);
	
	// A file target is resolved and checked for writing here in the constructor, so a refused path
	// fails at construction, before any output is written.
	if (outTo instanceof File) {
	    outTo = GraphicsUtils.possiblyFixRelativePath((File) outTo);
	    env.getSecurityHelper().checkWrite((File) outTo);
	}
        this.outTo = outTo;
	this.color = BasicCalriraColor.BLACK;
	this.writer = null;
    }


    public SGMLRenderer(Environment env, ImageFileArguments ifa) throws CalriraSecurityException {
    	this(env, ifa.width, ifa.height, ifa.outTo, ifa.format, ifa.backgroundTransparent, ifa.title, ifa.id, ifa.shouldGZIP);
    }

    protected SGMLRenderer(Environment env, Unit width, Unit height, Object outTo, String format,
							boolean renderBackgroundTransparent) throws CalriraSecurityException {
        this(env, width, height, outTo, format, renderBackgroundTransparent, null, null, false);
    }

    /////////////////////////  CHILD EVENTS /////////////////////////

    public CalriraColor getColor() {
	return color;
    }

    public void setColor(CalriraColor c) {
        color = c;
    }

    public CalriraColor getBackgroundColor() {
        return background;
    }

    public void setBackgroundColor(CalriraColor c) {
        background = c;

	if (!renderBackgroundTransparent) {
	}
    }

    public Unit getDeviceResolution() {
	return resolution;
    }

    public BoundingBox getRendererBoundingBox() {
        return bbox;
    }

    public void setFont(String font, int style, Unit height) {
        fontName = font;
	fontStyle = style;
	fontHeight = height;
    }

    public void setStroke(Unit solidWidth) {
        strokeWidth = solidWidth;
    }

    public void setAlpha(double alpha) {
        globalAlpha = alpha;
    }

    /**
     * The child is told first, and then the whole document is rendered again from scratch.
     */
    public void drawableModified() {
	if (child != null) {
	    child.drawableModified();
	}

	doRender();
    }

    public void rendererResized() {
	if (parent != null) {
	    parent.rendererResized();
	}
    }

    /**
     * The parent is notified before this renderer's own paint listeners run; during doRender this
     * happens while the writer is open.
     */
    public void paintRequested() {
	if (parent != null) {
	    parent.paintRequested();
	}
	callPaintListeners();
    }

    /**
     *  This renderer never needs to paint itself for printing.
     */
    public void printRequested() {
    }

    ///////////////////////////  MAIN FUNCTIONALITY  ////////////////////////////////

    private void doRender() {
        // Each pass starts from black, so a color left over from the previous pass does not leak
        // into the next file.
        color = BasicCalriraColor.BLACK;

        try {
            if (outTo instanceof File) {
                if (shouldGZIP) {
                    // A file target is wrapped in a buffered writer, and in gzip first when
                    // requested; each render recreates the file.
                    writer = new java.io.PrintWriter(
                        new java.io.BufferedWriter(
                            new java.io.OutputStreamWriter(
                                new GZIPOutputStream(new java.io.FileOutputStream((File) outTo)), encoding)));
                } else {
                    writer = new java.io.PrintWriter(
                        new java.io.BufferedWriter(
                            new java.io.OutputStreamWriter(
                                new java.io.FileOutputStream((File) outTo), encoding)));
                }
            } else if (outTo instanceof OutputStream) {
                // A caller's stream (such as standard output) is only flushed, never closed.
                OutputStream os = new java.io.FilterOutputStream((OutputStream) outTo) {
                    public void close() throws java.io.IOException { flush(); } };
                // Gzip sits on top of the flush-only wrapper, so closing writes the gzip trailer
                // without closing the caller's stream.
                if (shouldGZIP) {
                    writer = new java.io.PrintWriter(
                        new java.io.OutputStreamWriter(
                            new GZIPOutputStream(os), encoding));
                } else {
                    writer = new java.io.PrintWriter(new java.io.OutputStreamWriter(os, encoding));
                }
            }

            Unit unitPerInch = GraphicsUtils.getInch(env);

            try {
                // Example: a width of 2 inches gives hScale = 1000 / 2 in = 500 per inch, so a
                // coordinate of 1 inch prints as 500 user units; a width that is not a length
                // leaves hScale null and coordinates unscaled.
                if (UnitMath.areConformal(width, unitPerInch)) {
                    hScale = UnitMath.divide(defaultViewWidth, width);
                } else {
                    hScale = null;
                }

                if (UnitMath.areConformal(height, unitPerInch)) {
                    vScale = UnitMath.divide(defaultViewHeight, height);
                } else {
                    vScale = null;
                }
            } catch (NumericException ne) {
                env.outputln("SGMLRenderer: Error when calculating scale:\n " + ne);
            }

            // Subclass output must bracket the painted content, so the order preamble, paint,
            // postamble is needed.
            printPreamble();
            paintRequested();
            printPostamble();
        } catch (java.io.IOException ioe) {
            env.outputln("SGMLRenderer.doRender:  IO error:\n  " + ioe);
        } finally {
            // Closing writes the gzip trailer and closes a file; a caller's stream is only flushed.
            if (writer != null)
                writer.close();
            // Clearing the field means that a later render always opens a fresh writer.
            writer = null;
        }
    }

    // Wrap in "" and if Unit is null, return an empty string.
    protected String qCoord(Unit u, Environment env) {
        // A null unit yields an empty string without quotes, so the caller can leave the attribute
        // value blank.
        if (u == null) return "";
        else           return "\"" + coord(u, env) + "\"";
    }

    // Format a coord or dimension with the current unit.
    protected abstract String coord(Unit u, Environment env);

    /**
     * Rounds to six decimals and prints the result with the environment's dimension manager, so
     * units appear in the text; on numeric or conformance failure it logs and returns an empty
     * string.
     */
    protected static String format(Unit u, Environment env) {
        String s;

        try {
            s = UnitMath.toString(UnitMath.round(u, roundTo),
                                  env.getDimensionManager());
        } catch (NumericException ne) {
            env.outputln("SGMLRenderer:  Numeric exception when formatting coordinates:\n  " + ne);
            s = "";
        } catch (ConformanceException ce) {
            env.outputln("SGMLRenderer:  Conformance exception when formatting coordinates:\n  " + ce);
            s = "";
        }

        return s;
    }

    // Write a coord or dimension, without units (assuming same scale as current).
    protected String coordNoUnits(Unit u, Unit scale) {
        String s;

        try {
            s = format(scale != null ? UnitMath.multiply(u, scale) : u, env);
        } catch (NumericException ne) {
            env.outputln("SGMLRenderer:  Numeric exception when writing coordinates:\n  " + ne);
            s = "";
        }

        return s;
    }

    /**
     * Quoted six-digit hex RGB with alpha ignored; for example red 255, green 8, blue 0 gives
     * "#ff0800" with the quotes.
     */
    protected static String qColor(CalriraColor c) {
        return "\"#" + hexPad(c.getRed(),2) + hexPad(c.getGreen(),2) + hexPad(c.getBlue(),2) + "\"";
    }

    /**
     * Uses rgba with the alpha string from GraphicsUtils only when alpha is below 255; an opaque
     * color gets the shorter rgb form.
     */
    protected static String getCSSColor(CalriraColor c) {
    	String ret;	
    	int red = c.getRed();
    	int green = c.getGreen();
    	int blue = c.getBlue();
    	
	    if (c.getAlpha() < 255)
	        ret = "rgba(" + red + "," + green + "," + blue + "," + GraphicsUtils.getAlphaString(c) + ")";
	    else
	        ret = "rgb(" + red + "," + green + "," + blue + ")";
	    
	    return ret;
    }

    /**
     * Left-pads the hex digits with zeros up to numDigits, so 10 with 2 digits gives "0a"; longer
     * results are returned unchanged, not cut.
     */
    protected static String hexPad(int arg, int numDigits) {
	String ret = Integer.toHexString(arg);
	if (ret.length() < numDigits) {
	    StringBuffer sa = new StringBuffer();

	    int pad = numDigits - ret.length();

	    for (int i=0; i<pad; i++) {
		sa.append('0');
	    }

	    sa.append(ret);
	    ret = new String(sa);
	}

	return ret;
    }

    /**
     * Maps the Java logical font names, ignoring case, to CSS generic families; null and any other
     * name are returned unchanged.
     */
    protected String normalizeFontName(String fontName) {
        if (fontName == null)
            fontName = null;
        else if (fontName.equalsIgnoreCase("SansSerif"))
            fontName = "sans-serif";
        else if (fontName.equalsIgnoreCase("Serif"))
            fontName = "serif";
        else if (fontName.equalsIgnoreCase("Monospaced"))
            fontName = "monospace";
        return fontName;
    }

    /**
     * Called with the writer already open, before painting; it should write the document header.
     */
    protected abstract void printPreamble();

    /**
     * Called after painting and before the writer is closed; it should finish the document.
     */
    protected abstract void printPostamble();

    /**
     * Set true for antialiased rendering
     * Set false for aliased rendering
     */
    public void setAntialiased(boolean isAntialiased) {
        this.antialiased = isAntialiased;
    }

    /**
     * Set true for antialiased text rendering
     * Set false for aliased rendering
     */
    public void setAntialiasedText(boolean isAntialiased) {
        this.antialiasedText = isAntialiased;
    }
}
