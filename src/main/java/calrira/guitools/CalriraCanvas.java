package calrira.guitools;

import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.function.FunctionDefinition;
import calrira.java.JavaObject;
import calrira.java.JavaObjectFactory;

import java.awt.Canvas;
import java.awt.Graphics;

/**
 *  CalriraCanvas is an extension to Canvas that allows
 *  for programmatic control of the onPaint method
 *  and responding to update in the Calrira language.
 */
public class CalriraCanvas extends Canvas {
	private Environment env;
	/**
	 * One wrapper of this canvas is built once and reused for every callback.
	 */
	private JavaObject canvasWrapper;

	public FunctionDefinition onPaint = null;
	public FunctionDefinition onUpdate = null;

	public CalriraCanvas(Environment env) {
		this.env = env;

		canvasWrapper = (JavaObject) JavaObjectFactory.create(this);
	}

	public void setPaint(FunctionDefinition paintCallback) {
		this.onPaint = paintCallback;
	}

	public void setUpdate(FunctionDefinition updateCallback) {
		this.onUpdate = updateCallback;
	}

	/**
	 * When onUpdate is set, it replaces AWT's update entirely, including the default
	 * clear-then-paint. The callback must do its own drawing.
	 */
	public void update(Graphics g) {
		if (onUpdate != null) {
			// Wrap the Graphics object so the Calrira callback can use it.
			try {
				Expression wrappedGraphics = JavaObjectFactory.create(g);

				env.getFunctionManager().execute(onUpdate, env, wrappedGraphics, false, canvasWrapper, true);
			} catch (EvaluationException ee) {
				// Evaluation errors are reported to Calrira output instead of being thrown out of
				// the AWT paint call.
				env.outputln("CalriraCanvas.update:\n  " + ee);
			}
		} else {
			super.update(g);
		}
	}

	/**
	 * When onPaint is null, nothing is drawn at all.
	 */
	public void paint(Graphics g) {
		if (onPaint != null) {
			// Wrap the Graphics object so the Calrira callback can use it.
			try {
				Expression wrappedGraphics = JavaObjectFactory.create(g);

				env.getFunctionManager().execute(onPaint, env, wrappedGraphics, false, canvasWrapper, true);
			} catch (EvaluationException ee) {
				env.outputln("CalriraCanvas.paint:\n  " + ee);
			}
		}
	}
}
