package calrira.graphics;

import calrira.expr.Environment;
import calrira.expr.CalriraSecurityException;

/**
 *  An interface to a factory responsible for creating GraphicsViews and
 *  PaintControllers.
 */
public interface GraphicsViewFactory {
    /**
     *  Create a new PaintController to use as a default paint controller from
     *  within the given Environment
     *
     *@param  drawable  the Drawable we will be controlling
     *@param  env       An Environment we can use when creating the Frame (or if
     *      we're running in a browser)
     *@param  title     A title for the new window
     *@param  args      An object to use as parameters, or null if none.
     *@return           a new PaintController
     *@exception  CalriraSecurityException  Thrown if security restrictions
     *      prevent the construction of the paint controller.
     */
    public PaintController createDefaultPaintController(Drawable drawable, Environment env,
            String title, Object args) throws CalriraSecurityException;

    /**
     *  Create a new PaintController using the named type of view.
     *
     *@param  graphicsViewName  The short name of the type of view to use.
     *@param  drawable  the Drawable we will be controlling
     *@param  env       The Environment to use
     *@param  title     A title for the new window
     *@param  args      An object to use as parameters, or null if none.
     *@return           a new PaintController
     *@exception  CalriraSecurityException  Thrown if security restrictions
     *      prevent the construction of the paint controller.
     */
    public PaintController createPaintController(String graphicsViewName, Drawable drawable,
            Environment env, String title, Object args) throws CalriraSecurityException;


    /**
     *  Create a new GraphicsView to use as a default view for drawing done from
     *  within the given Environment
     *
     *@param  env    An Environment we can use when creating the Frame (or if
     *      we're running in a browser)
     *@param  title  A title for the new window
     *@param  args   An object to use as parameters, or null if none.
     *@return        a new GraphicsView
     *@exception  CalriraSecurityException  Thrown if security restrictions
     *      prevent the construction of the view.
     */
    public GraphicsView createDefault(Environment env, String title,
            Object args) throws CalriraSecurityException;


    /**
     *  Add a new type of GraphicsViewConstructor to the existing set of
     *  GraphicsViewConstructors.
     *
     *@param  name                        The short name of the type of
     *      GraphicsView to create.
     *@param  graphicsViewConstructor     An object that implements the
     *      GraphicsViewConstructor interface to create the new GraphicsView
     */
    public void addConstructor(String name, GraphicsViewConstructor graphicsViewConstructor);

    /**
     *  Create a new GraphicsView of the given type using the given parameters.
     *
     *@param  graphicsViewName            The short name of the GraphicsView to
     *      create.  This is a key of the type of GraphicsViewContructor to use
     *      to create the GraphicsView.
     *@param  environment                 The Environment to use
     *@param  title                       A title for the view
     *@param  args                        Arguments for the view -- This object
     *      will be cast to something dependent on the type of view it is.
     *@return                             the new GraphicsView
     *@exception  CalriraSecurityException  Thrown if security restrictions
     *      prevent the construction of the window.
     */
    public GraphicsView create(String graphicsViewName, Environment environment,
            String title, Object args) throws CalriraSecurityException;

    /**
     *  Get the new window width
     */
    public int getNewWindowWidth();

    /**
     *  Get the new window height
     */
    public int getNewWindowHeight();

    /**
     *  Set the new window size.
     */
    public void setNewWindowSize(int width, int height);

    /**
     *  Set whether or not we show the controls on a new window.
     */
    public void setShowControlsOnWindows(boolean showControls);


    /**
     *  See whether we show the controls on a new window.
     */
    public boolean getShowControlsOnWindows();

    /**
     *  Set the name of the default constructor to use unless a given
     *  constructor is overridden.
     */
    public void setDefaultConstructorName(String name);

}
