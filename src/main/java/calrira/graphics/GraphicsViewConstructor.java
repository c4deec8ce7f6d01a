package calrira.graphics;

import calrira.expr.Environment;
import calrira.expr.CalriraSecurityException;

/**
 *  An interface used to construct new Calrira GraphicsViews, given a title,
 *  arguments, and a Calrira Environment.  This is the interface that is used to
 *  construct window drawables.
 *
 *@see   calrira.graphics.GraphicsView
 */
public interface GraphicsViewConstructor {
    /**
     *  Construct a GraphicsView from the arguments.
     *
     *@param  environment  The environment to use.
     *@param  title        A string to use for the title of the GraphicsView if
     *      appropriate.
     *@param  arguments    Additional arguments to pass to GraphicsView
     *      constructor.
     *@param  factory      the GraphicsViewFactory which contains this
     *      GraphicsViewContructor so that cooperating GraphicsViews can work
     *      with each other and share properties.
     *
     *@return                          The newly constructed GraphicsView
     *@exception  CalriraSecurityException  Thrown if security restrictions
     *      prohibit the creation of a new view.
     */
    public GraphicsView create(Environment environment, String title,
            Object arguments, GraphicsViewFactory factory)
             throws CalriraSecurityException;
}
