package calrira.parser;

import calrira.expr.Environment;
import calrira.expr.Expression;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * JSONUtils is a class of static utility methods which are useful with the JSON
 * importer.
 */
public class JSONUtils {
	/**
	 * Given a JSON-encoded string, convert it to Calrira data structures
	 *
	 * @param s       The string to parse.
	 * @param environment The Calrira environment.
	 * @return The Calrira object, or null if there was an error.
	 */
	public static Expression parseString(String s, Environment environment) {
		try {
			// The helper class is loaded and invoked via reflection.
			Class JSONHelperClass = Class.forName("calrira.parser.JSONHelper");
			Constructor<?> c = JSONHelperClass.getConstructor(Environment.class);
			Object jsonhelper = c.newInstance(new Object[] {environment});
			Method m = JSONHelperClass.getMethod("parse", String.class);
			Object o = m.invoke(jsonhelper, s);
			return (Expression) o;
		} catch (ClassNotFoundException e) {
			environment.outputln("JSONUtils.parseString:  Class not found:\n   " + e);
		} catch (NoSuchMethodException e) {
			environment.outputln("JSONUtils.parseString:  Exception:\n   " + e);
		} catch (InstantiationException e) {
			environment.outputln("JSONUtils.parseString:  InstantiationException:\n   " + e);
		} catch (IllegalAccessException e) {
			environment.outputln("JSONUtils.parseString:  IllegalAccessException:\n   " + e);
		} catch (InvocationTargetException e) {
			StringBuffer msg = new StringBuffer();
			Throwable cause = e.getTargetException();
			if (cause != null) {
				msg.append("\nCause:\n  " + cause);
			}
			environment.outputln("JSONUtils.parseString:  InvocationTargetException:\n   " + e + msg.toString());
		}

		return null;
	}
}
