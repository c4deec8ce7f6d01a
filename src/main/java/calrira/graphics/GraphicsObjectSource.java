package calrira.graphics;

import calrira.errors.NotAnIntegerException;
import calrira.expr.EnumeratingExpression;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.GraphicsExpression;
import calrira.expr.InvalidArgumentException;
import calrira.expr.InvalidChildException;
import calrira.expr.ListExpression;
import calrira.expr.StringExpression;
import calrira.expr.UnitExpression;
import calrira.function.BuiltinFunctionSource;
import calrira.java.JavaObject;
import calrira.object.ObjectSource;
import calrira.units.Unit;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 *  This object source groups the graphics functionality together and allows
 *  it to be included or omitted as a unit.
 */
public class GraphicsObjectSource implements ObjectSource {
    /**
     *  Our singleton instance.
     */
    public static final GraphicsObjectSource INSTANCE =
            new GraphicsObjectSource();

    /**
     *  Create a graphics object source.  (But make it a singleton.)
     */
    private GraphicsObjectSource() {
    }

    /**
     *  Returns a name for this ObjectSource, usually for debugging or
     *  reporting errors.  The name returned by this function should give the
     *  class without any differences in capitalization or punctuation.  For
     *  example, "ValuesObjectSource" or "valuesobjectsource".
     *
     *@return    the name of this object source (without capitalization or
     *      punctuation).
     */
    @Override
    public String getName() {
        return "GraphicsObjectSource";
    }

    /**
     *  Constructs an object with the given name, with the given
     *  arguments
     *
     *@param  name         The name of the object to construct.
     *@param  args         the Expressions to use as arguments to the
     *      constructor.
     *@param  environment  the Environment in which to perform conversions
     *      for arguments (e.g. for unit conversions.)
     *@return    an Expression representing a new object constructed
     *from the given arguments, or null if the name is not known
     *@exception  InvalidArgumentException  if the arguments are invalid
     *for the particular object.
     */
    @Override
    public Expression construct(String name, ListExpression args,
            Environment environment) throws InvalidArgumentException, EvaluationException {
        // Names are matched exactly and case-sensitively. An unknown name returns null rather than
        // throwing, as the construct contract says, so this source never rejects a name it does
        // not own.
        if (name.equals("graphics"))
            return constructGraphics(args, environment);
        else if (name.equals("filledPolygon"))
            return constructPolyShape(args, environment, true, true);
        else if (name.equals("polygon"))
            return constructPolyShape(args, environment, true, false);
        else if (name.equals("polyline"))
            return constructPolyShape(args, environment, false, false);
        else if (name.equals("GeneralPath"))
            return constructGeneralPath(args, environment);
        else if (name.equals("filledGeneralPath"))
            return constructFilledGeneralPath(args, environment);
        else if (name.equals("image"))
            return constructImage(args, environment);
        else if (name.equals("color"))
            return constructColor(args, environment);
        else if(name.equals("Animation"))
            return constructAnimation(args, environment);
        else
            return null;
    }

    /**
     *  Construct a new poly shape expression
     *
     *@param  args         Either no arguments, or a single polygon or
     *      enumerating expression to copy points from
     *@param  environment  the environment
     *@param  closed       true if we should close the polygon
     *@param  filled       true if we should fill the polygon
     *@return   a new PolyShapeExpression
     *@exception  InvalidArgumentException  thrown if the arguments are invalid
     */
    public PolyShapeExpression constructPolyShape(ListExpression args,
            Environment environment, boolean closed, boolean filled) throws InvalidArgumentException, EvaluationException {
        // A null argument list and an empty one both produce an empty shape. Two or more arguments
        // are rejected before any argument is read.
        if (args != null && args.getChildCount() >= 1) {
            if (args.getChildCount() > 1)
                throw new InvalidArgumentException("poly shape constructor takes 0 or 1 arguments.", args);

            // An InvalidChildException from getChild is rethrown as an InvalidArgumentException,
            // so callers only ever see the exceptions this method declares.
            try {
                final Expression fArg = args.getChild(0);

                // The PolyShapeExpression test comes first. An existing shape therefore always
                // goes through the copy constructor, even if it is also an EnumeratingExpression.
                if (fArg instanceof PolyShapeExpression) {
                    return new PolyShapeExpression((PolyShapeExpression)fArg,
                            environment, closed, filled);
                } else if (fArg instanceof EnumeratingExpression) {
                    return new PolyShapeExpression((EnumeratingExpression)fArg,
                            environment, closed, filled);
                } else
                    throw new InvalidArgumentException("poly shape constructor arguments must be a list, a polygon, or an enumerating expression.", args);

            } catch (InvalidChildException ice) {
                throw new InvalidArgumentException("GraphicsObjectSource.constructPolyShape:  unexpected InvalidChildException "+ice, args);
            }
        } else {
            // The closed and filled flags come from construct: "filledPolygon" passes (true,
            // true), "polygon" passes (true, false) and "polyline" passes (false, false).
            return new PolyShapeExpression(closed, filled);
        }
    }

    /**
     *  Construct a new filled GeneralPath expression
     *
     *@param  args         not used
     *@param  environment  not used
     *@return   a new GeneralPathExpression
     */
    public Expression constructFilledGeneralPath(ListExpression args,
            Environment environment) {
        // Any arguments are accepted and ignored.
        return new GeneralPathExpression(true);
    }

    /**
     *  Construct a new GeneralPath expression
     *
     *@param  args         not used
     *@param  environment  not used
     *@return   a new GeneralPathExpression
     */
    public Expression constructGeneralPath(ListExpression args,
            Environment environment) {
        // Any arguments are accepted and ignored.
        return new GeneralPathExpression(false);
    }

    /**
     *  Constructs a new image.  The arguments may be a URL string, a
     *  java.io.InputStream, an existing image to copy, [width, height] for a
     *  new in-memory image, or [graphics, width, height] to render graphics
     *  into a new image.
     *
     *@param  args         The argument expressions.
     *@param  environment  the environment
     *@return   The new CalriraImageExpression
     *@exception  InvalidArgumentException  if the arguments are invalid
     *@exception  EvaluationException  if the image could not be constructed
     */
    public Expression constructImage(ListExpression args,
            Environment environment) throws EvaluationException {
        // A single argument may be a URL string, a JavaObject wrapping an InputStream, or an
        // existing image.
        if (args != null && args.getChildCount() == 1) {
            final Expression initArg = args.getChild(0);

            if (initArg instanceof StringExpression) {
                final String urlString = ((StringExpression)initArg).getString();
                try {
                    // The string must parse as a URL. A malformed URL and an I/O failure while
                    // loading are both reported as InvalidArgumentException.
                    final CalriraImage img = environment.getCalriraImageLoader().getCalriraImage(new URL(urlString), environment);
                    return new CalriraImageExpression(img);
                } catch (MalformedURLException e) {
                    throw new InvalidArgumentException("Invalid URL in image constructor:\n  " + e, args.getChild(0));
                } catch (IOException e) {
                    throw new InvalidArgumentException("Error in opening URL for image: " + urlString + "\n  " + e, args);
                }
            } else if (initArg instanceof JavaObject) {
                Object obj = ((JavaObject)initArg).getObject();
                // A JavaObject that does not wrap an InputStream falls through to the image check
                // and then to the error below.
                if (obj instanceof InputStream) {
                    try {
                        CalriraImage img = environment.getCalriraImageLoader().getCalriraImage((InputStream) obj, environment);
                        return new CalriraImageExpression(img);
                    } catch (IOException e) {
                        throw new InvalidArgumentException("Error in opening InputStream:\n  " + e, args);
                    }
                }
            }
            // This returns the result of copy(), not the argument expression itself.
            if (initArg instanceof CalriraImageExpression) {
                return ((CalriraImageExpression)initArg).copy();
            }
            throw new InvalidArgumentException("The argument to \"new image[str]\" should be a string containing a URL or a java.io.InputStream.", args);

        } else if (args != null && args.getChildCount() == 2) {
            final Expression widthArg = args.getChild(0);
            final Expression heightArg = args.getChild(1);

            try {
                // Both values must be integers. A NotAnIntegerException from either one produces
                // the single message below.
                final int width = BuiltinFunctionSource.getIntegerValue(widthArg);
                final int height = BuiltinFunctionSource.getIntegerValue(heightArg);
                final CalriraImage img = GraphicsUtils.constructWritableCalriraImage(width, height, false, "<<Constructed in memory>>", environment);
                return new CalriraImageExpression(img);

            }
            catch (final NotAnIntegerException e) {
                throw new InvalidArgumentException("The arguments to \"new image[width, height]\" should both be integers.", args);
            }
        } else if (args != null && args.getChildCount() == 3 && args.getChild(0) instanceof GraphicsExpression) {
            GraphicsExpression gfx = (GraphicsExpression) args.getChild(0);
            Expression widthArg = args.getChild(1);
            Expression heightArg = args.getChild(2);

            // The drawable's bounding box goes to ImageFileArguments together with the raw width
            // and height. Per the error message, one of width or height may be undef and the other
            // an integer.
            final BoundingBox rect = gfx.getDrawable().getBoundingBox();
            final ImageFileArguments ifa = new ImageFileArguments(null, null, widthArg, heightArg, null, false, rect, environment);

            try {
                final CalriraImage img = GraphicsUtils.constructWritableCalriraImage(gfx, ifa, "<<Constructed in memory>>", environment);
                return new CalriraImageExpression(img);
            }
            catch (final NotAnIntegerException e) {
                throw new InvalidArgumentException("The last two arguments to \"new image[graphics, width, height]\" should both be integers, or exactly one should be undef and the other an integer.  Arguments were " + environment.format(widthArg) + ", " + environment.format(heightArg), args);
            }

        }
        // This is reached for null args, zero args, more than three args, and three args whose
        // first is not graphics.
        throw new InvalidArgumentException("Invalid arguments to \"new image[...]\".  Arguments must be [URL] or [java.io.InputStream] or [graphics, width, height] or [width,height]", args);
    }

    /**
     *  Construct a new empty graphics expression
     *
     *@param  args         Not used
     *@param  environment  The environment
     *@return   The new GraphicsExpressionList
     */
    public Expression constructGraphics(ListExpression args,
            Environment environment) throws EvaluationException {
        // Any arguments are ignored, and every call returns a new, separate list.
        return new GraphicsExpressionList(environment);
    }

    /**
     *  Construct a new color expression
     *
     *@param  args         3 or 4 color components (red, green, blue, and
     *      optionally alpha)
     *@param  environment  The environment
     *@return   The new color change expression
     */
    public Expression constructColor(ListExpression args,
            Environment environment) throws EvaluationException {
        try {
            // args must be non-null here, unlike in the other constructors.
            int childCount = args.getChildCount();

            // This message is never seen. The catch below replaces every InvalidArgumentException,
            // including ones from converting the components, with one uniform message.
            if (childCount < 3 || childCount > 4)
                throw new InvalidArgumentException("X", args);

            Expression r = args.getChild(0);
            Expression g = args.getChild(1);
            Expression b = args.getChild(2);

            CalriraColor color;

            // Alpha is passed only when a fourth argument is present.
            if (childCount == 3)
                color = GraphicsExpressionList.constructColorFromExpressions(environment, r, g, b);
            else {
                Expression a = args.getChild(3);

                color = GraphicsExpressionList.constructColorFromExpressions(environment, r, g, b, a);
            }

            return ColorChangeExpression.construct(color);

        } catch (InvalidArgumentException e) {
            throw new InvalidArgumentException("Arguments to new color should be 3 or 4 values dimensionless integers between 0 and 1 inclusive.", args);
        }

    }

    /**
     * Construct a new animation expression
     * @param args The arguments to construct with.  There may be a first argument that is a unit expression which
     * is a time unit for measuring time for the animation.
     * @param environment The Environment for constructing objects.
     * @return The new (presumably empty) animation expression.
     * @throws EvaluationException For errors constructing the animation.
     */
    public Expression constructAnimation(ListExpression args, Environment environment) throws EvaluationException {
        // The time unit stays null when there are no arguments or the first argument is not a
        // UnitExpression. Arguments after the first are always ignored.
        Unit timeUnit = null;

        // See if we have at least one argument.
        int numArgs = args != null ? args.getChildCount() : 0;
        if (numArgs >= 1) {
            // If the first argument is a unit, then use it.  Otherwise, just ignore it.
            Expression arg = args.getChild(0);
            if (arg instanceof UnitExpression) {
                timeUnit = ((UnitExpression) arg).getUnit();
            }
        }

        // Construct with timeUnit set to null if we didn't assign a time unit.
        return new AnimationExpression(timeUnit, environment);
    }
}
