package calrira.java;

import calrira.expr.DictionaryExpression;
import calrira.expr.EnumeratingExpression;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.ExpressionFactory;
import calrira.expr.CalriraEnumeration;
import calrira.expr.HashingExpression;
import calrira.expr.ListExpression;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * This wraps java.util.Map objects
 * and allows keyed access via a dictionary.  Keys and
 * values will be mapped as necessary.
 */

public class JavaMapWrapper<K, V, KeyOut extends Expression, ValueOut extends Expression> 
	extends SingleJavaObject 
	implements DictionaryExpression
{
	private static final boolean DEBUG = false;
	private Map<K, V> map;
	private ExpressionFactory<K, KeyOut> keyFactory;
	private ExpressionFactory<V, ValueOut> valueFactory;

	private Class keyType = null;
	public boolean keyTypeChecked = false;

	public JavaMapWrapper(Map<K, V> m)
	{
		super(m);
		this.map = m;
		this.keyFactory = (ExpressionFactory<K, KeyOut>)
			JavaMapperFactory.INSTANCE;
		this.valueFactory = (ExpressionFactory<V, ValueOut>)
			JavaMapperFactory.INSTANCE;
	}

	public JavaMapWrapper(Map<K, V> m, 
		ExpressionFactory<K, KeyOut> keyFactory,
		ExpressionFactory<V, ValueOut> valueFactory
		)
	{
		super(m);
		this.map = m;
		this.keyFactory = keyFactory;
		this.valueFactory = valueFactory;
	}

	public ValueOut get(
		HashingExpression key,
		Environment env
	) {
		// this will ensure that we attempt to typecheck the key
		// if we have not checked it before.
		getKeyType();

		Expression value = null;
		try {
			// The Calrira key is looked up as is, with no conversion to a Java value. Only the
			// result passes through valueFactory.
			value = valueFactory.makeExpression(map.get(key), env);
		} catch (EvaluationException ee) {
			
			// On a conversion failure the error is printed and null is returned instead of being
			// thrown.
			env.outputln("JavaMapWrapper.get: " + 
					" Error in conversion from " + 
					env.format(key) + ", class is "
					+ key.getClass().getName() + "\n   " + ee);
		}

		return (ValueOut)value;
	}

	public void put(
		HashingExpression key,
		Expression value,
		Environment env
	) {
		// These casts are unchecked because of generic erasure. The Calrira expressions themselves
		// are stored in the Java map.
		map.put((K)key, (V)value);
	}

	public boolean containsKey(HashingExpression key, Environment env) {
		return map.containsKey(key);
	}

	public int getSize(Environment env) {
		return map.size();
	}

	/**
	 * Attempts once to look up the key type of the map via reflection.
	 * Returns the key type if it is known, otherwise null.
	 */
	private Class getKeyType() {
		Class theClass = null;

		// Once keyTypeChecked is set, the reflective lookup below is never repeated, whatever its
		// outcome.
		if (keyType != null) {
			theClass = keyType;
		} else if (!keyTypeChecked) {
			// we have yet to check for keys
			try {
				Method thisMethod = map.getClass().getMethod("get", new Class[] {Object.class});
				Class method_class = thisMethod.getClass();
				Method generic_return_type = method_class.getMethod("getGenericReturnType");

				Object arg_type = generic_return_type.invoke(thisMethod);
				Class arg_type_class = arg_type.getClass();
				Method get_actual_type_arguments_methods = arg_type_class.getMethod("getActualTypeArguments");
				Object actual_type_arguments = get_actual_type_arguments_methods.invoke(arg_type);
				Array.get(actual_type_arguments, 0);

				keyTypeChecked = true;
				theClass = keyType;
			} catch (Exception e) {
				// Any reflection failure still marks the key type as checked, so a failing map
				// costs the lookup only once.
				keyTypeChecked = true;
			}
		}

		return theClass;
	}

	public EnumeratingExpression<HashingExpression> keys(Environment env) {
		return new JavaIterator<K, HashingExpression>(map.keySet().iterator());
	}

	public CalriraEnumeration<ListExpression> getEnumeration(Environment env)
		throws EvaluationException
	{
		// Each call walks a fresh entry iterator. MapEntryFactory turns each Map.Entry into a list
		// expression.
		return new IteratorWrapper<Map.Entry<K, V>, ListExpression>(
			map.entrySet().iterator(),
			new MapEntryFactory<K, V>());
	}
}
