package calrira.java;

import calrira.expr.EnumeratingExpression;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.ExpressionFactory;
import calrira.expr.CalriraEnumeration;

import java.util.Iterator;

/**
 * Makes an object which implements java.lang.Iterable iterable from Calrira.
 * Any object implementing Iterable can be iterated by wrapping it in this
 * class.
 */
public class JavaIterable<In, Out extends Expression>
	extends SingleJavaObject 
	implements EnumeratingExpression<Out>
{
	private ExpressionFactory<In, Out> factory;

	public JavaIterable(Iterable iter)
	{
		super(iter);
		// By default each element is mapped through JavaMapperFactory.
		this.factory = JavaMapperFactory.INSTANCE;
	}

	public JavaIterable(Iterable iter, 
		ExpressionFactory<In, Out> factory)
	{
		super(iter);
		this.factory = factory;
	}

	public CalriraEnumeration<Out> getEnumeration(Environment env) 
		throws EvaluationException
	{
		Iterable iterable = (Iterable)getObject();
		// A fresh iterator is requested on every call, so the same Iterable can be enumerated any
		// number of times.
		Iterator<In> iter = iterable.iterator();

		return new IteratorWrapper<In, Out>(iter, factory);
	}
}
