package calrira.java;

import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.ExpressionFactory;
import calrira.expr.CalriraEnumeration;

import java.util.Iterator;

/** Wraps a java.util.Iterator, applying
 * an ExpressionFactory to each Object that traverses.  This is useful,
 * for example,  for wrapping Java objects to be transparently 
 * presented in the Calrira interpreter. */
 
public class IteratorWrapper<In, Out extends Expression> implements
		CalriraEnumeration<Out> {

	private Iterator<In> iterator;
	private ExpressionFactory<In,Out> factory;

	public IteratorWrapper(Iterator<In> so, ExpressionFactory<In,Out> f) {
		this.iterator = so;
		this.factory = f;
	}

	/**
	 * Returns null once the iterator is exhausted. The iterator is dropped at that point, so
	 * hasNext() is never called again and every later call, including calls after dispose(), also
	 * returns null.
	 */
	public Out getNext(Environment env) throws EvaluationException {
		Out next = null;
		if (iterator != null) {
			if (!iterator.hasNext()) {
				iterator = null;
			} else {
				In o = iterator.next();
				// Each element is converted by the factory with the caller's environment, so one
				// wrapper can yield different expressions in different environments.
				next = factory.makeExpression(o, env);
			}
		}
		return next;
	}

	public void dispose() {
		iterator = null;
		factory = null;
	}
}
