/*
 * Adapts a java.util.Enumeration into a CalriraEnumeration of expressions, turning each element
 * into an expression through the ExpressionFactory only when getNext asks for it. Evaluating
 * returns the wrapper expression itself, and getEnumeration hands back the single inner Wrapper
 * made in the constructor, so all callers share one cursor.
 */
package calrira.expr;

import calrira.symbolic.MatchingContext;

import java.util.Enumeration;

public class EnumerationWrapper<In, Out extends Expression> extends TerminalExpression
               implements EnumeratingExpression<Out> {

	private EnumerationWrapper<In, Out>.Wrapper<In, Out> wrap;

	public EnumerationWrapper(Enumeration<In> e, ExpressionFactory<In, Out> factory) {
		wrap = this. new Wrapper<In, Out>(e, factory);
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
	 * Only the identical object matches, since two wrappers may hold different sources.
	 */
	public boolean structureEquals(Expression expr, MatchingContext mc, Environment env, boolean subsetAllowed) {
		return this == expr;
	}

	public String getExpressionType() {
		return "Enumeration";
	}

	private class Wrapper<In, Out extends Expression> implements CalriraEnumeration<Out> {
		private Enumeration<In> enumerator;
		private ExpressionFactory<In, Out> factory;

		private Wrapper(Enumeration<In> enumerator, ExpressionFactory<In, Out> factory) {
			this.enumerator = enumerator;
			this.factory = factory;
		}

		public Out getNext(Environment env) throws EvaluationException {
			Expression ret = null;

			// A null enumerator means the source ran out or dispose was called, so getNext keeps
			// returning null without touching the source again.
			if (enumerator != null) {
				if (enumerator.hasMoreElements())
					ret = factory.makeExpression(enumerator.nextElement(), env);
				else
					// If there are no more, return null and set ourselves to null so we
					// don't keep trying.
					enumerator = null;
			}

			return (Out)ret;
		}

		@Override
		public void dispose() {
			enumerator = null;
		}
	}
}
