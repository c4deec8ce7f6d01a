/*
 * Presents a Java Enumeration to Calrira: getEnumeration hands out an EnumWrapper over the wrapped
 * object, whose getNext maps each element through JavaMapper.map. Every wrapper shares that one
 * Enumeration, so elements consumed by one traversal are gone for the next.
 */
package calrira.java;

import calrira.expr.EnumeratingExpression;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.CalriraEnumeration;

import java.util.Enumeration;

/**
 * Wraps a Java Enumeration in a Calrira EnumeratingExpression.
 * @see JavaIterator
 * @see JavaIterable
 */

public class JavaEnumeration extends SingleJavaObject
		implements EnumeratingExpression {

	public JavaEnumeration(Enumeration obj) {
		super(obj);
	}

	public CalriraEnumeration getEnumeration(Environment env)
			throws EvaluationException {
		return new EnumWrapper((Enumeration)getObject());
	}

	private static class EnumWrapper implements CalriraEnumeration {
		
		private Enumeration enumerator;
		
		public EnumWrapper(Enumeration eum) {
			this.enumerator = eum;
		}
		
		public Expression getNext(Environment env) throws EvaluationException {
			Expression next = null;
			if (enumerator != null) {
				if (!enumerator.hasMoreElements()) {
					// Dropping the reference marks the end, so later calls return null without
					// querying the enumeration again.
					enumerator = null;
				} else {
					Object o = enumerator.nextElement();
					next = JavaMapper.map(o);
				}
			}
			return next;
		}

		public void dispose() {
			enumerator = null;
		}
	}
}
