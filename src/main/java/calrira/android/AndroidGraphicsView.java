package calrira.android;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import calrira.errors.ConformanceException;
import calrira.expr.Environment;
import calrira.graphics.BasicCalriraColor;
import calrira.graphics.BoundingBox;
import calrira.graphics.DrawableModifiedListener;
import calrira.graphics.GraphicsUtils;
import calrira.graphics.GraphicsView;
import calrira.numeric.CalriraFloat;
import calrira.numeric.NumericException;
import calrira.numeric.OverlapException;
import calrira.units.Unit;
import calrira.units.UnitMath;

/**
 * This class provides an implementation of {@link calrira.graphics.GraphicsView} 
 * that sits on top of an Android View and is kept up to date as the view size changes.  
 * <p/>
 *   
 * The underlying GraphicsView implementation is {@link AndroidGraphicsRenderer}
 * <p/>
 * 
 * When the {@link calrira.graphics.Drawable} around which this implementation
 * is constructed notifies this AndroidGraphicsView that it has been modified,
 * it will invalidate the view on the Android GUI thread as soon as possible.
 * <p/>
 *  
 * The dpi of the display is computed in the constructor and passed
 * to the renderer.
 */
public class AndroidGraphicsView extends View implements DrawableModifiedListener {
    
    /** The underlying {@link calrira.graphics.GraphicsView}, which really 
     * does the work */
    private AndroidGraphicsRenderer renderer;
    
    
    
    ////////////////////////////////////////////////////////////////////////
    // Members for the bounding box
    
    /** The last width of the canvas we knew about.  We'll try to avoid
     * recomputing the bounding box each time the size hasn't changed.
     */
    private int lastWidth = -1;
    
    /** The last height of the canvas we knew about.  */
    private int lastHeight = -1;
    
    /** The current bounding box of the canvas we know about */
    private BoundingBox bbox;
    
    
    
    
    ////////////////////////////////////////////////////////////////////////
    // Members for providing a Handler that will display an update to
    // the screen if the Drawable is modified.
    
    public static final int MESSAGE_DRAWABLE_MODIFIED = 100;
    
    /** Handler that will cause the GraphicsRenderer to be repainted 
     * on the Android GUI thread */
    private Handler handler;
    
    
    /**
     * Create an AndroidGraphicsView whose underlying renderer will be a 
     * {@link AndroidGraphicsRenderer}.
     * 
     * @param context The current Android Context
     * @param env The current Calrira Environment
     */
    public AndroidGraphicsView(Context context, Environment env) {
        super(context);
        
        // The handler is created before the renderer, which is given this view as its modification
        // listener and may call drawableModified.
        initHandler();
        
        renderer = new AndroidGraphicsRenderer(context, env, calcResolution(context, env), this);
    }
    
    
    private synchronized void initHandler() {
        if (handler == null) {
            // Handler() binds to the Looper of the thread running the constructor, and
            // handleMessage runs on that thread.
            handler = new Handler() {
                @Override
                public void handleMessage(Message m) {
                    switch (m.what) {
                    case MESSAGE_DRAWABLE_MODIFIED:
                        doDrawableModified();
                        break;
                        
                    // Unknown message codes are ignored.
                    default:
                        break;
                    };
                }
            };
        }      
    }
    
    
    
    
    
    /**
     * Get the GraphicsView that is being displayed by this component. 
     */
    public GraphicsView getGraphicsView() {
        return renderer;
    }
    
    
    
    /**
     * Get the bounding box of the renderer.  The bounding box is ensured to be valid on this call.
     * 
     * @return The bounding box of the GraphicsRenderer, or null if it couldn't be created.
     */
    public BoundingBox getRendererBoundingBox() {      
        // Uses the current view size, so before layout the box is 0 by 0.
        recalculateBoundingBox(getWidth(), getHeight());
        
        return bbox;
    }
    
    
        
    /**
     *  Recalculate the bounding box if the size has changed, and inform the
     *  renderer to recalculate everything.
     */
    private synchronized void recalculateBoundingBox(int w, int h) {
        try {
            // Recomputed only on first use or after a size change; otherwise the cached box is
            // kept.
            if ((bbox == null) ||
                 w != lastWidth ||
                 h != lastHeight) {
                // The size is recorded before anything can throw. After a failure bbox is null,
                // which forces a retry even at the same size.
                lastWidth = w;
                lastHeight = h;
                
                bbox = new BoundingBox(0, 0, w, h);
                renderer.setBoundingBox(bbox);            
                renderer.rendererResized();
            }
        } catch (ConformanceException e) {
            bbox = null;
        } catch (NumericException e) {
            bbox = null;            
        } catch (OverlapException e) {
            bbox = null;
        }               
    }
    

    
    
    
    ////////////////////////////////////////////////////////////////////////
    // Code to handle drawableModified and run it as quickly as possible on
    // the GUI thread.
    
    
    /**
     * Indicate that the component has been modified and a new repaint() of the 
     * Canvas should be scheduled.
     */
    public void drawableModified() {
        // May be called from any thread; the message defers invalidate() to the handler's thread.
        Message m = Message.obtain(handler, MESSAGE_DRAWABLE_MODIFIED);
        handler.sendMessage(m);
    }

    
    /**
     *  This is the internal code that will be run in response to drawableModified.
     *  It should run as quickly as possible on the GUI thread.  All it does is 
     *  invalidate() the view.
     */
    private void doDrawableModified() {
        invalidate();
    }
    
    
    /**
     *  Draw the Calrira drawable to the canvas.  This is the heart of the class.
     */
    protected void onDraw(Canvas canvas) {
        // Set on every draw because Android can supply a different Canvas each time.
        renderer.setCanvas(canvas);
        recalculateBoundingBox(getWidth(), getHeight());
        
        // Paint the canvas white first.
        canvas.drawColor(BasicCalriraColor.WHITE.getPacked());
        
        // Now do a paint.  This paints into the EXISTING AndroidGraphicsRenderer.
        renderer.paintRequested();
    }
    

    
    //=======================================================================
    // Helper methods.
    
    /**
     * Figure out what the underlying resolution of this GraphicsView is, as
     * measured in pixels of the underlying device.   
     * @param context The current Android Context
     * @param env The current Calrira Environment
     * @return A Unit indicating pixels per whatever unit the user is measuring.
     */
    private Unit calcResolution(Context context, Environment env) {
        // Okay, here's how we determine what the resolution in PIXELS is...

        // Get the inch unit
        Unit inch = GraphicsUtils.getInch(env);
        
        // Without an inch unit, the resolution is null.
        if (inch != null) {
            DisplayMetrics dm = new DisplayMetrics();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            display.getMetrics(dm);
            
            try {
                // Averages horizontal and vertical dpi per inch; for example, xdpi 160 and ydpi
                // 170 give 165 pixels per inch.
                return UnitMath.divide(new CalriraFloat((dm.xdpi + dm.ydpi) / 2.0), inch);
            } catch (NumericException ne) {
                env.outputln("AndroidGraphicsView:  weird NumericException\n   " + ne);
            }
        }
        
        return null;
    }
    
}
