package calrira.function;

/**
 * The name under which some sources know DoubleArgFunction: a function of
 * exactly two (possibly unevaluated) arguments, passed to doFunction.
 */

public abstract class TwoArgFunction extends DoubleArgFunction {

	public TwoArgFunction(final boolean isDeterministic) {
		super(isDeterministic);
	}
}
