package calrira.graphics;

/**
 * This interface is for objects which are interested in being alerted
 * if the <code>Drawable</code> which is being observed is changed.
 */
public interface DrawableModifiedListener {

    /**
     * This function is called when the Drawable being observed has been
     * changed.
     */
    public void drawableModified();
}
