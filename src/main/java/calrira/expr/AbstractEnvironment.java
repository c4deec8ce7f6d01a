package calrira.expr;

import calrira.io.InputItem;

/**
 * This abstract class implements the input and output methods of the
 * {@link Environment} interface by simply delegating them to the underlying
 * managers.  An extending class is expected to implement at minimum
 * {@link #format(Expression)}, which is used to print expressions.
 *
 * @see Environment
 */
public abstract class AbstractEnvironment implements Environment {
	@Override
	public void output(String s) {
		getOutputManager().output(s);
	}

	@Override
	public void output(Expression e) {
		// Expressions become text through format before reaching the output manager, so subclasses
		// shape printed expressions only there.
		getOutputManager().output(format(e));
	}

	@Override
	public void outputln(String s) {
		getOutputManager().outputln(s);
	}

	@Override
	public void outputln(Expression e) {
		getOutputManager().outputln(format(e));
	}

	@Override
	public String input(String prompt, String def) {
		// Passes this environment along so the input manager can call back into it.
		return getInputManager().input(prompt, def, this);
	}

	@Override
	public String[] input(String prompt, InputItem[] inputItems) {
		return getInputManager().input(prompt, inputItems, this);
	}

}
