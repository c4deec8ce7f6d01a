/*
 * Draws graphics into an Android Bitmap and, unless the target is itself a Bitmap, writes the
 * finished image to a File or OutputStream each time the drawing changes. The constructor sets the
 * pixel size, creates or adopts the bitmap, and wraps it in a Canvas. It hands that canvas to an
 * AndroidGraphicsRenderer whose bounding box matches the pixel size, and callers draw through
 * getGraphicsView(). The renderer reports each change back through drawableModified(), which
 * clears the background, has the renderer paint, then compresses the bitmap out in the given or
 * guessed format.
 */
package calrira.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import calrira.errors.ConformanceException;
import calrira.expr.Environment;
import calrira.expr.CalriraSecurityException;
import calrira.graphics.BasicCalriraColor;
import calrira.graphics.BoundingBox;
import calrira.graphics.DrawableModifiedListener;
import calrira.graphics.GraphicsUtils;
import calrira.graphics.GraphicsView;
import calrira.graphics.ImageFileArguments;
import calrira.numeric.NumericException;
import calrira.numeric.OverlapException;
import calrira.units.Unit;
import calrira.units.UnitMath;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A class to render using the Android graphics classes into a standard Bitmap.
 *
 */
public class AndroidImageRenderer implements DrawableModifiedListener {

    /**
     * Pixel size, taken from the requested units rounded to the nearest int, or 640x480 when
     * either conversion fails; a supplied Bitmap still gets these values as its bounding box, not
     * its own size.
     */
    private int width;
    private int height;
    private Bitmap image;
    private Canvas canvas;
    private AndroidGraphicsRenderer renderer;

    /**
     * Output target: a Bitmap is drawn into with nothing written out, a File is resolved and
     * permission-checked once and reopened on every render, and an OutputStream is written and
     * then closed.
     */
    private Object outTo;
    /**
     * Later upper-cased and passed to Bitmap.CompressFormat.valueOf; stays null unless given or
     * guessed from a File target.
     */
    private String format;

    private Environment env;

    /**
     * When true, the canvas is not cleared to white before painting, so earlier pixels stay
     * underneath each new paint.
     */
    private boolean renderBackgroundTransparent;

    /**
     * Construct with the given parameters.
     */
    public AndroidImageRenderer(Environment env, ImageFileArguments args)
            throws CalriraSecurityException {
        this(env, args.width, args.height, args.outTo, args.format,
                args.backgroundTransparent);


    }

    /**
     * Construct with the given parameters.
     */
    private AndroidImageRenderer(Environment env,
                                 Unit requestedWidth,
                                 Unit requestedHeight,
                                 Object outTo,
                                 String format,
                                 boolean backgroundTransparent)
            throws CalriraSecurityException {
        this.env = env;
        renderBackgroundTransparent = backgroundTransparent;

        try {
            // Both dimensions share one catch, so if the width converts but the height fails, both
            // are reset, for example to 640x480.
            this.width = UnitMath.getNearestIntValue(requestedWidth);
            this.height = UnitMath.getNearestIntValue(requestedHeight);
        } catch (NumericException ne) {
            env.outputln("ImageRenderer:  Invalid dimensions passed in.  Defaulting.");
            this.width = 640;
            this.height = 480;
        }

        Unit resolution = GraphicsUtils.get72PerInch(env);

        // A caller's Bitmap is drawn into as it is.
        if (outTo instanceof Bitmap) {
            image = (Bitmap) outTo;
        } else {
            // ARGB_8888 keeps an alpha channel, which the transparent-background option relies on.
            image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        canvas = new Canvas(image);

        // Passing this as the listener makes every drawing change call drawableModified and so
        // re-render.
        renderer = new AndroidGraphicsRenderer(null, env, resolution, this);
        renderer.setCanvas(canvas);

        try {
            // Bounding-box errors are only logged; construction carries on with the renderer as it
            // stands.
            renderer.setBoundingBox(new BoundingBox(0, 0, width, height));
        } catch (ConformanceException ce) {
            env.outputln("AndroidImageRenderer:\n  " + ce);
        } catch (NumericException ne) {
            env.outputln("AndroidImageRenderer:\n  " + ne);
        } catch (OverlapException oe) {
            env.outputln("AndroidImageRenderer:\n  " + oe);
        }

        // Make sure the file is writable by the user.
        if (outTo instanceof File) {
            File f = (File) outTo;
            // The relative path is resolved before checkWrite, so the check covers the path
            // actually written. A refused write throws CalriraSecurityException out of the
            // constructor.
            f = GraphicsUtils.possiblyFixRelativePath(f);
            env.getSecurityHelper().checkWrite(f);
            outTo = f;
        }

        this.outTo = outTo;
        this.format = format;
        // A format is guessed only for File targets.
        if (format == null) {
            if (outTo instanceof File) {
                this.format = GraphicsUtils.guessFormat(outTo, env);
            }
        }
    }

    /**
     * Return the GraphicsView to draw into.
     */
    public GraphicsView getGraphicsView() {
        return renderer;
    }

    @Override
    public void drawableModified() {
        doRender();
    }

    private void doRender() {
        // Clearing must come before paintRequested, or the white fill would cover the new drawing.
        if (!renderBackgroundTransparent) {
            canvas.drawColor(BasicCalriraColor.WHITE.getPacked());
        }

        renderer.paintRequested();

        // A Bitmap target is complete once painting ends.
        if (!(outTo instanceof Bitmap)) {
            OutputStream os = null;
            try {

                if (outTo instanceof OutputStream) {
                    os = (OutputStream) outTo;
                }

                if (outTo instanceof File) {
                    File f = (File) outTo;
                    // FileOutputStream truncates the file, so after each change it holds only the
                    // latest image.
                    os = new FileOutputStream(f);
                }

                // CompressFormat constants are named JPEG, PNG and so on, so "jpg" is mapped
                // first; for example "png" becomes PNG after toUpperCase.
                if (format.equalsIgnoreCase("jpg"))
                    format = "JPEG";

                if (os == null) {
                    env.outputln("AndroidImageRenderer: Got null output stream.");
                } else {
                    // Quality 90 applies to lossy formats such as JPEG; PNG ignores it.
                    image.compress(Bitmap.CompressFormat.valueOf(format.toUpperCase()),
                            90, os);
                }
            } catch (IOException ioe) {
                env.outputln("AndroidImageRenderer.doRender:  IO error:\n  " +
                        ioe);

            } finally {
                // Closed in every case, including a stream the caller supplied.
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException ioe) {
                        env.outputln("AndroidImageRenderer.doRender:  IO error on close:\n  " +
                                ioe);
                    }
                }
            }
        }
    }
}
