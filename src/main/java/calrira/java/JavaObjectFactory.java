package calrira.java;

import calrira.errors.NotAnIntegerException;
import calrira.expr.Environment;
import calrira.expr.Expression;
import calrira.expr.InvalidArgumentException;
import calrira.expr.InvalidChildException;
import calrira.expr.ListExpression;
import calrira.expr.UndefExpression;
import calrira.function.BuiltinFunctionSource;

import java.lang.reflect.Array;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/* 
   This class is used from the JavaMapper class to create a
   Calrira expression from a raw Java object.  
   It should not be instantiatable, all methods should be class-level.
*/

public class JavaObjectFactory
  {

   private JavaObjectFactory()
     {
     // No instantiation from outside, all methods should be class-level.
     super();
     }

   /**
    * obj must not be null, since getClass is called on it; use createNullAllowed for values that
    * may be null. Earlier branches win, so an array never reaches the map or iterable tests.
    */
   public static Expression create(Object obj)
     {
     // This is known to be in the Java domain.  Therefore, checks
     // are only done for Java classes in this case.
     if (obj instanceof Expression)
       {
       return (Expression) obj;
       }
     else if (obj.getClass().isArray())
       {
       return new JavaArray(obj);
       }
     else if (ClassUtils.isMap(obj))
       {
       return ClassUtils.createJavaMapWrapper(obj);
       }
     else if (ClassUtils.isIterator(obj))
       {
       return ClassUtils.createJavaIterator(obj);
       }
     else if (ClassUtils.isIterable(obj))
       {
       return ClassUtils.createJavaIterable(obj);
       }
     else if (obj instanceof Enumeration)
       {
       return new JavaEnumeration((Enumeration) obj);
       }
     else if (obj instanceof Vector)
       {
       return new JavaVector((Vector) obj);
       }
     else
       {
       return new SingleJavaObject(obj);
       }
     }

   public static Expression createNullAllowed(Object obj)
     {
     // Null becomes UNDEF instead of a wrapper.
     return obj == null ? UndefExpression.UNDEF : create(obj);
     }


   /**
    * Returns a Java array initialized to the size and class type requested.
    */

   public static JavaArray createArray(Class type, int dimension, Environment env)
     {
     // A negative dimension makes Array.newInstance throw NegativeArraySizeException.
     return new JavaArray(Array.newInstance(type, dimension));
     }


   // Maps primitive type names to their classes.
   private static final Hashtable<String, Class> primitives = new Hashtable<String, Class>();
   static
       {
         primitives.put("boolean", Boolean.TYPE);
         primitives.put("byte", Byte.TYPE);
         primitives.put("char", Character.TYPE);
         primitives.put("short", Short.TYPE);
         primitives.put("int", Integer.TYPE);
         primitives.put("long", Long.TYPE);
         primitives.put("float", Float.TYPE);
         primitives.put("double", Double.TYPE);
       }


   public static JavaArray createArray(String typeString, int dimension, Environment env)
     throws ClassNotFoundException
     {
     // Primitive names are looked up first because Class.forName cannot resolve them. "int" gives
     // int.class, while "java.lang.String" goes through forName.
     Class type = primitives.get(typeString);
     return createArray(type == null ? Class.forName(typeString) : type, dimension, env);
     }


   /**
    * Returns a multi-dimensional Java array with the size and class type requested.
    */

   public static JavaArray createArray(Class type, ListExpression dimensions, Environment env)
     throws ClassNotFoundException, InvalidArgumentException
     {
     int n = dimensions.getChildCount();
     // Each entry becomes one dimension, so [2, 3] builds a 2-by-3 array.
     int[] dimArray = new int[n];

     for (int i = 0; i < n; i++)
       {
       try
         {
         Expression entryExpression = dimensions.getChild(i);
         
         try
           {
           dimArray[i] = BuiltinFunctionSource.getIntegerValue(entryExpression);
           }
         catch (NotAnIntegerException nrie)
           {
           throw new InvalidArgumentException("Arguments to newJavaArray should be [classname, [dimensions]] where dimensions is an array of integers.", dimensions);
           }
         }
       catch (InvalidChildException ice)
         {
         env.outputln("JavaObjectFactory.createArray(with dimensions):  Unexcpected InvalidChildException:\n  " + ice);
         // Stopping early leaves the remaining dimensions at 0.
         break;
         }
       }

     // An empty dimension list makes Array.newInstance throw IllegalArgumentException.
     return new JavaArray(Array.newInstance(type, dimArray));
     }


   public static JavaArray createArray(String typeString, ListExpression dimensions, Environment env)
     throws ClassNotFoundException, InvalidArgumentException
     {
     Class type = primitives.get(typeString);
     return createArray(type == null ? Class.forName(typeString) : type, dimensions, env);
     }

  } // end of class JavaObjectFactory
