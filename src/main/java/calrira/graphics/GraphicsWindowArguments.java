package calrira.graphics;

import calrira.units.Unit;

/**
 *  A GraphicsWindowArguments object encapsulates some arguments commonly
 *  supplied to any constructor that makes a new window.  These include whether
 *  or not to show the window controls, the initial size, etc.
 */
public class GraphicsWindowArguments {
    /**
     *  Whether or not to show the controls (if any exist) for the window.
     */
    public boolean showControls = false;

    /**
     * The initial width of the window or null if unspecified (or if we should default to the content
     * size.)
     */
    public Integer width = null;

    /**
     * The initial height of the window, or null if unspecified (or if we
     * should default to the content size.)
     */
    public Integer height = null;

    /**
     * The insets to use around the frame for items like the frame length and
     * center align that do not take into account the size of the window manager
     * frame, or null if unspecified.
     */
    public Unit insets = null;

    /**
     * Whether to size the window based on the size of the contents.
     */
    public boolean sizeOfContents = false;

    /**
     *  The non-null title for the window if one is specified.
     */
    public String title = null;

}
