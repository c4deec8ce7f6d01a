/*
 * Lets Calrira enumerate a java.util.Iterator: each getEnumeration call wraps the stored iterator
 * in an IteratorWrapper, which converts items through the factory (JavaMapperFactory by default).
 */
package calrira.java;

import calrira.expr.EnumeratingExpression;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.ExpressionFactory;
import calrira.expr.CalriraEnumeration;

import java.util.Iterator;

/**
 * Makes an object which implements java.util.Iterator iterable from Calrira.
 */
public class JavaIterator<In, Out extends Expression> 
	extends SingleJavaObject
	implements EnumeratingExpression<Out> 
{
	private Iterator<In> iter;
	private ExpressionFactory<In, Out> factory;

	public JavaIterator(Iterator<In> iter) {
		super(iter);
		this.iter = iter;
		factory = JavaMapperFactory.INSTANCE;
	}

	public JavaIterator(Iterator<In> iter, 
		ExpressionFactory<In, Out> factory)
	{
		super(iter);
		this.iter = iter;
		this.factory = factory;
	}

	public CalriraEnumeration<Out> getEnumeration(Environment env) 
		throws EvaluationException
	{

		// Every call reuses the same Iterator, so items it has already yielded are not produced
		// again.
		return new IteratorWrapper<In, Out>(iter, factory);
	}
}
