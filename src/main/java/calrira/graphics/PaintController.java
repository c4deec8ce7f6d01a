/*
 * Binds a Drawable to a GraphicsView and an Environment. As a paint listener it draws the drawable
 * into whatever view it is handed. As a print listener it checks print permission, then asks the
 * environment's view factory for a printing controller over the same drawable. It is also a
 * script-visible object whose repaint and replaceGraphics methods come from one shared function
 * source. It evaluates to itself and displays as empty text.
 */
package calrira.graphics;

import calrira.expr.ContextFrame;
import calrira.expr.Environment;
import calrira.expr.Expression;
import calrira.expr.CalriraSecurityException;
import calrira.expr.GraphicsExpression;
import calrira.expr.InvalidArgumentException;
import calrira.expr.SelfDisplayingExpression;
import calrira.expr.TerminalExpression;
import calrira.expr.VoidExpression;
import calrira.format.FormatOptions;
import calrira.function.BasicFunctionSource;
import calrira.function.FunctionSource;
import calrira.function.SingleArgMethod;
import calrira.function.ZeroArgMethod;
import calrira.object.EmptyObjectContextFrame;
import calrira.object.CalriraObject;
import calrira.symbolic.MatchingContext;

/** The PaintController class handles requests to paint or print a Drawable
    object. */

public class PaintController
    extends TerminalExpression
    implements PaintRequestListener, PrintRequestListener, CalriraObject, 
	       SelfDisplayingExpression
{
    public static final String TYPE = "PaintController";

    private Drawable drawable;
    private GraphicsView gv;
    /** Any paint or print requests are completed relative to this environment. */
    private Environment env;
    private EmptyObjectContextFrame contextFrame;

    /**
     * One function source is shared by every instance; each method receives the target controller
     * as an argument.
     */
    private static final PaintControllerFunctionSource methods = 
	new PaintControllerFunctionSource();

    public PaintController(Drawable drawable, GraphicsView gv, Environment env) {
	this.drawable = drawable;
	this.gv = gv;
	this.env = env;
	// The context frame is built lazily on the first getContextFrame call.
	this.contextFrame = null;
    }

    public BoundingBox getDrawableBoundingBox() {
	return drawable.getBoundingBox();
    }

    /**
     * Draws into the view passed in, which need not be the stored gv.
     */
    public void paintRequested(GraphicsView gv) {
	drawable.draw(gv);
    }


    public void printRequested() {
	try {
	    // checkPrint throws CalriraSecurityException when printing is not allowed. In that case no
	    // print job is created and a message is written to the environment output instead.
	    env.getSecurityHelper().checkPrint();
	    PrintingArguments pa = new PrintingArguments();
	    // The string picks which kind of controller the factory builds; the controller it returns
	    // is not kept here.
	    env.getGraphicsViewFactory().createPaintController("ScalingTranslatingPrinter", drawable, env, "Print Job", pa);
	} catch (CalriraSecurityException fse) {
	    env.outputln("Printing denied due to security policy.");
	}

    }

	
    /**
     * Reports the change to the view instead of drawing directly; with a null gv it does nothing.
     */
    public void repaint() {
	if (gv != null)
	    gv.drawableModified();
    }
	

    
    ///////////// BEGIN CALRIRAOBJECT IMPLEMENTATION //////////////////

    public FunctionSource getFunctionSource(Environment env) {
	return methods;
    }

    private static class PaintControllerFunctionSource extends BasicFunctionSource {

	PaintControllerFunctionSource() {
	    super(TYPE);

	    addFunctionDefinition("repaint", new ZeroArgMethod<PaintController>(false) {
		    protected Expression doMethod(Environment environment, PaintController controller) 
		    {
			controller.repaint();
			return VoidExpression.VOID;
		    }
		});
	    addFunctionDefinition("replaceGraphics", new SingleArgMethod<PaintController>(false) {
		    protected Expression doMethod(Environment environment, PaintController controller, Expression arg) 
			throws InvalidArgumentException
		    {
			// Any non-graphics argument is rejected with InvalidArgumentException before any state
			// changes.
			if (!(arg instanceof GraphicsExpression))
			    throw new InvalidArgumentException("PaintController.replaceGraphics[g] requires a graphics object.", arg);

			// The drawable is replaced before the view is notified, so the next paint draws the
			// new graphics.
			controller.drawable = ((GraphicsExpression) arg).getDrawable();
			controller.gv.drawableModified();
			return VoidExpression.VOID;
		    }
		});

	}

    }

    public ContextFrame getContextFrame(Environment env) {
	// Created once, then the same frame is returned on every later call.
	if (contextFrame == null)
	    contextFrame = new EmptyObjectContextFrame(this);

	return contextFrame;
    }


    ///////////// END CALRIRAOBJECT IMPLEMENTATION //////////////////

    public boolean isA(String type) {
	// Only the exact TYPE string matches.
	return TYPE.equals(type);
    }

    public boolean isConstant() {
	return false;
    }

    public Expression evaluate(Environment env) {
	return this;
    }

    public boolean structureEquals(Expression b,MatchingContext context,Environment env,boolean atOutermostLevel) {
	// Identity comparison: two controllers match only if they are the same object.
	return b == this;
    }

    public String getExpressionType() {
	return TYPE;
    }

    public String toString(Environment env, int precedence, FormatOptions options) {
	return "";
    }


}
