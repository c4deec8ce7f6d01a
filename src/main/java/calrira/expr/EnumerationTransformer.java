package calrira.expr;

import calrira.symbolic.MatchingContext;

/** This evaluates to an enumeration which, in turn, is created using another
 * enumeration and an expression factory.  The ExpressionFactory is
 * given each object returned by the enumerator and must output one object,
 * which it gives back to the wrapper which gives it out via
 * the CalriraEnumeration interface.
 */
public class EnumerationTransformer<In extends Expression, Out extends Expression> extends TerminalExpression
               implements EnumeratingExpression<Out> {

	/**
	 * One shared wrapper; every getEnumeration call returns this same object, so all callers share
	 * one pass through the source.
	 */
	private Wrapper<In, Out> wrap;

	public EnumerationTransformer(CalriraEnumeration<In> e, ExpressionFactory<? super In, Out> factory) {
		wrap = new Wrapper<>(e, factory);
	}

	public CalriraEnumeration<Out> getEnumeration(Environment env) throws EvaluationException {
		return wrap;
	}

	public Expression evaluate(Environment env) throws EvaluationException {
		return this;
	}

	public boolean isConstant() {
		return false;
	}
	/**
	 * Identity only: two transformers match structurally only when they are the same object.
	 */
	public boolean structureEquals(Expression expr, MatchingContext mc, Environment env, boolean subsetAllowed) {
		return this == expr;
	}

	public String getExpressionType() {
		return "Enumeration";
	}

	private class Wrapper<In extends Expression, Out extends Expression> implements CalriraEnumeration<Out> {
		private CalriraEnumeration<In> enumerator;
		private ExpressionFactory<? super In, Out> factory;

		private Wrapper(CalriraEnumeration<In> enumerator, ExpressionFactory<? super In, Out> factory) {
			this.enumerator = enumerator;
			this.factory = factory;
		}

		/**
		 * Returns null once the source is exhausted or disposed. After the first null the source
		 * is dropped and never polled again.
		 */
		public Out getNext(Environment env) throws EvaluationException {
			Expression ret = null;

			if (enumerator != null) {
				In expr = enumerator.getNext(env);
				if (expr != null) {
					ret = factory.makeExpression(expr, env);
				} else
					// If there are no more, return null and set ourselves to null so we
					// don't keep trying.
					enumerator = null;
			}

			// ret is null or the factory's Out result, so the unchecked cast holds.
			return (Out)ret;
		}

		@Override
		public void dispose() {
			enumerator = null;
		}
	}
}
