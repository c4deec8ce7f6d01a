package calrira.java;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** This class provides utility methods for checking for the existence of
    classes that may or may not be available in the current environment,
	and provides methods for creating certain objects if the class
	exists in the current environment.
	*/
public class ClassUtils {

	// Details about classes for Map.
	// These will all be null if there's no java.util.Map
	// class.
	private static Class javaMapWrapperClass = null;
	// JavaMapWrapper(Map)
	private static Constructor javaMapWrapperConstructor1 = null;
	private static Class mapClass = null;
	private static boolean mapChecked = false;
	
	// JavaIterator(Iterator)
	private static Constructor javaIteratorConstructor1 = null;
	
	private static boolean javaIteratorChecked = false;
	
	private static Class iteratorClass = null;
	private static boolean iteratorChecked = false;
	
	private static Class javaIteratorClass = null;

	// Details about classes for Iterable.
	// These will all be null if there's no java.lang.Iterable
	// class.
	private static Class iterableClass = null;
	private static boolean iterableChecked = false;
	
	// calrira.java.JavaIterable class if it exists
	private static boolean javaIterableChecked = false;
	private static Class javaIterableClass = null;
	
	// Constructor for JavaIterable(Iterable) if it exists
	private static Constructor javaIterableConstructor1 = null;

	/**
	 * Shared zero-length arrays for the reflective no-argument lookup and call, so no new array is
	 * made on each call.
	 */
	private static final Class[] emptyClasses = new Class[0];
	private static final Object[] emptyObjects = new Object[0];
	
	/**
	 * Looks up getCanonicalName reflectively, so this runs on a Class that lacks that method. If
	 * the method is missing or invoke throws, falls back to getName(). The result may still be
	 * null, since Class.getCanonicalName returns null for classes with no canonical name.
	 */
	public static String getCanonicalName(Class cl) {
		Class metaClass = cl.getClass();
		try {
			Method canonicalNameMethod = metaClass.getMethod("getCanonicalName", emptyClasses);
			Object o;
			try {
				o = canonicalNameMethod.invoke(cl, emptyObjects);
				return (String)o;
			} catch (Exception e) {
				// Ignored; fall back to getName().
			}
		} catch (NoSuchMethodException nsme) {
			// getCanonicalName is not available.  Can safely ignore
		}

		return cl.getName();
	}

	//--------------------------------------------------------------------
	// The following code is for creating Java map wrappers if Map is present.
	public static JavaObject createJavaMapWrapper(Object source) {
		// hasMap() also loads the wrapper constructor, so it must run before the constructor is
		// read below.
		if (!hasMap())
			return null;

		if (javaMapWrapperConstructor1 != null) {
			try {
				return (JavaObject)javaMapWrapperConstructor1.newInstance(source);
			} catch (InstantiationException e) {
				System.err.println("ClassUtils.createJavaMapWrapper:  InstantiationException:\n  " + e);
			} catch (IllegalAccessException e) {
				System.err.println("ClassUtils.createJavaMapWrapper:  IllegalAccessException:\n  " + e);
			} catch (InvocationTargetException e) {
				System.err.println("ClassUtils.createJavaMapWrapper:  InvocationTargetException:\n  " + e);
			}
		}
		// Every failure path ends here with null; the exception has already been printed to
		// stderr.
		return null;
	}
	

	/**
	 * False when o is null, because Class.isInstance(null) is false.
	 */
	public static boolean isMap(Object o) {
		return hasMap() && mapClass.isInstance(o);
	}

	public static boolean hasMap() {
		// A non-null mapClass means an earlier lookup got at least that far. mapChecked records a
		// failed lookup, so Class.forName is not retried on every call.
		if (mapClass == null) {
			if (mapChecked)
				return false;
			
			try {
				// mapClass is set before the wrapper lookups. If either of those fails, it stays
				// set, later calls return true from the first check, and createJavaMapWrapper
				// returns null because the constructor is still null.
				mapClass = Class.forName("java.util.Map");
				javaMapWrapperClass  = Class.forName("calrira.java.JavaMapWrapper");
				Class[] cl1 = { mapClass };
				javaMapWrapperConstructor1 = javaMapWrapperClass.getConstructor(cl1);
			
				mapChecked = true;
				return true;

			} catch (NoSuchMethodException nsme) {
				System.err.println("ClassUtils.createJavaMapWrapper:  NoSuchMethodException:\n  " + nsme);
				mapChecked = true;
				javaMapWrapperConstructor1 = null;
				return false;

			} catch (ClassNotFoundException e) {
				mapChecked = true;
				return false;
			}
		}	

		return true;
	}

	
	//--------------------------------------------------------------------
	// The following code is for creating Java iterators if one is present.
	public static JavaObject createJavaIterator(Object iterator) {
		if (!hasIterator())
			return null;

		// The constructor lookup is lazy and happens once. It depends on hasIterator() having set
		// iteratorClass and javaIteratorClass.
		if (!javaIteratorChecked) {
			try {
				Class[] cl1 = { iteratorClass };
				javaIteratorConstructor1 = javaIteratorClass.getConstructor(cl1);

			} catch (NoSuchMethodException nsme) {
				System.err.println("ClassUtils.createJavaIterator:  NoSuchMethodException:\n  " + nsme);
				javaIteratorChecked = true;
				javaIteratorConstructor1 = null;
				return null;
			}
		}

		// Set only after a successful lookup or a lookup already done. From then on a null
		// constructor means null is always returned.
		javaIteratorChecked = true;
		
		if (javaIteratorConstructor1 != null) {
			try {
				return (JavaObject)javaIteratorConstructor1.newInstance(iterator);
			} catch (InstantiationException e) {
				System.err.println("ClassUtils.createJavaIterator:  InstantiationException:\n  " + e);
			} catch (IllegalAccessException e) {
				System.err.println("ClassUtils.createJavaIterator:  IllegalAccessException:\n  " + e);
			} catch (InvocationTargetException e) {
				System.err.println("ClassUtils.createJavaIterator:  InvocationTargetException:\n  " + e);
			}
		}
		return null;
	}
	

	public static boolean isIterator(Object o) {
		return hasIterator() && iteratorClass.isInstance(o);
	}

	/**
	 * The classes are looked up at most once. iteratorChecked remembers a failure, so the lookup
	 * is not repeated.
	 */
	public static boolean hasIterator() {
		if (iteratorClass == null) {
			if (iteratorChecked)
				return false;
			
			try {
				iteratorClass = Class.forName("java.util.Iterator");
				javaIteratorClass  = Class.forName("calrira.java.JavaIterator");
			
				iteratorChecked = true;
				return true;

			} catch (ClassNotFoundException e) {
				iteratorChecked = true;
				return false;
			}
		}	

		return true;
	}

	//--------------------------------------------------------------------
	// The following code is for creating Java iterables if one is present.
	public static JavaObject createJavaIterable(Object iterable) {
		if (!hasIterable())
			return null;

		// The same lazy, one-time constructor lookup as createJavaIterator. The argument is passed
		// to a JavaIterable(Iterable) constructor.
		if (!javaIterableChecked) {
			try {
				Class[] cl1 = { iterableClass };
				javaIterableConstructor1 = javaIterableClass.getConstructor(cl1);

			} catch (NoSuchMethodException nsme) {
				System.err.println("ClassUtils.createJavaIterable:  NoSuchMethodException:\n  " + nsme);
				javaIterableChecked = true;
				javaIterableConstructor1 = null;
				return null;
			}
		}

		javaIterableChecked = true;
		
		if (javaIterableConstructor1 != null) {
			try {
				return (JavaObject)javaIterableConstructor1.newInstance(iterable);
			} catch (InstantiationException e) {
				System.err.println("ClassUtils.createJavaIterable:  InstantiationException:\n  " + e);
			} catch (IllegalAccessException e) {
				System.err.println("ClassUtils.createJavaIterable:  IllegalAccessException:\n  " + e);
			} catch (InvocationTargetException e) {
				System.err.println("ClassUtils.createJavaIterable:  InvocationTargetException:\n  " + e);
			}
		}
		return null;
	}
	

	public static boolean isIterable(Object o) {
		return hasIterable() && iterableClass.isInstance(o);
	}

	/**
	 * Same one-time lookup as hasIterator. iterableChecked stops failed lookups from being
	 * retried.
	 */
	public static boolean hasIterable() {
		if (iterableClass == null) {
			if (iterableChecked)
				return false;
			
			try {
				iterableClass = Class.forName("java.lang.Iterable");
				javaIterableClass  = Class.forName("calrira.java.JavaIterable");
			
				iterableChecked = true;
				return true;

			} catch (ClassNotFoundException e) {
				iterableChecked = true;
				return false;
			}
		}	

		return true;
	}
}
