package calrira.java;

import calrira.errors.NotAnIntegerException;
import calrira.errors.NotRealException;
import calrira.expr.BasicStringExpression;
import calrira.expr.BasicUnitExpression;
import calrira.expr.BooleanExpression;
import calrira.expr.DimensionlessUnitExpression;
import calrira.expr.EnumeratingExpression;
import calrira.expr.Environment;
import calrira.expr.Expression;
import calrira.expr.CalriraBoolean;
import calrira.expr.InvalidArgumentException;
import calrira.expr.InvalidChildException;
import calrira.expr.ListExpression;
import calrira.expr.StringExpression;
import calrira.expr.UndefExpression;
import calrira.expr.UnitExpression;
import calrira.expr.VoidExpression;
import calrira.function.BuiltinFunctionSource;
import calrira.graphics.CalriraImage;
import calrira.graphics.CalriraImageExpression;
import calrira.numeric.Numeric;
import calrira.numeric.NumericMath;
import calrira.units.Unit;
import calrira.units.UnitMath;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;

/* 
   This class contains a set of static utility methods for mapping between
Java objects and Calrira expressions.
*/

public class JavaMapper
  {

   private static final boolean DEBUG = false;

   public JavaMapper()
     {
     }
      

   /*  This returns whether or not we can convert the Calrira expression
     exp into an expression of Java of class java_class_to.
   */

   public static boolean canConvert(Expression exp, Class java_class_to,
                                    Environment env)
     {

     // UNDEF is accepted for every non-primitive target class; map turns it into Java
     // null.
     if (exp == UndefExpression.UNDEF)
       {
       return java_class_to == null || !java_class_to.isPrimitive();
       }

     // If there's a native mapping that can convert exp to the specific
     // class java_class_to, then return true.

     if (exp instanceof UnitExpression)
       {
       // Only dimensionless units map to Java numbers. A value such as 3 meters fails every
       // numeric test here and is judged by the later checks instead.
       Unit u = ((UnitExpression) exp).getUnit();
       if (java_class_to.equals(Unit.class))
          return true;
       if (UnitMath.isDimensionless(u))
         {
         // These are the numeric types that we know how to represent.
         Numeric sc = u.getScale();
         // The fitsInto tests make integral targets reject out-of-range values: 3000000000 fits a
         // long but not an int. Double and float are accepted here without any range test.
         if ((java_class_to.equals(Integer.TYPE) || java_class_to.equals(Integer.class)) && NumericMath.fitsIntoInt(sc))
            return true;
         if (java_class_to.equals(Double.TYPE) || java_class_to.equals(Double.class))
            return true;
         if (java_class_to.equals(Float.TYPE) || java_class_to.equals(Float.class))
            return true;
         if ((java_class_to.equals(Long.TYPE) || java_class_to.equals(Long.class)) && NumericMath.fitsIntoLong(sc))
            return true;
         if ((java_class_to.equals(Short.TYPE) || java_class_to.equals(Short.class)) && NumericMath.fitsIntoShort(sc))
            return true;
         if ((java_class_to.equals(Byte.TYPE) || java_class_to.equals(Byte.class)) && NumericMath.fitsIntoByte(sc))
            return true;
         // What to do about char?  No automatic conversion possible
         if (java_class_to.equals(BigInteger.class) && sc.isCalriraInteger())
            return true;
         // BigDecimal is accepted for any dimensionless scale here. map may still fall through if
         // the scale is not real.
         if (java_class_to.equals(BigDecimal.class))
            return true;
         if (java_class_to.equals(Unit.class))
            return true;
         }
       }

     if (java_class_to.equals(String.class) && exp instanceof StringExpression)
       return true;

     // Primitive boolean is decided here and returns at once, so only a BooleanExpression
     // qualifies for it. The boxed Boolean class accepts a BooleanExpression here, and otherwise
     // falls through to the assignability checks below.
     if (java_class_to.equals(Boolean.TYPE))
       return exp instanceof BooleanExpression;
     if (java_class_to.equals(Boolean.class) && exp instanceof BooleanExpression)
       return true;

     // Wrapped Java objects are left out so that a wrapped array is judged by the assignability of
     // its contents below.
     if (java_class_to.isArray() && !(exp instanceof JavaObject))
       {
       if (exp instanceof ListExpression)
         {
         if (exp.getChildCount() > 0)
           {
           try
             {
             // Only the first element is tested against the component type. Later elements are
             // checked when map converts them, and may still throw there. Nested lists recurse, so
             // for int[][] the list [[1,2]] tests 1 against int.
             return canConvert(exp.getChild(0), java_class_to.getComponentType(), env);
             }
           catch (InvalidChildException ice)
             {

             // This should never happen, since we found the child count.
             return false;
             }
           }
         else
           {
           // An empty list converts to an empty array of any component type.
           return true;
           }
         }

       if (exp instanceof EnumeratingExpression)
         return true;
       }

     if ((exp instanceof CalriraImageExpression) && (java_class_to.equals(CalriraImage.class)))
       {
       return true;
       }
     
     

     // TODO: Could do more with BigIntegers

     // TODO: We should have a way in the Java side to add a method like
     // canConvert to perform its own introspection.

     // If we were passed in a JavaObject, we can always try to cast that
     // object to the right kind of class and hope that it works.
     // The cast could fail, though.

     if (exp instanceof JavaObject)
       {
       Object o = ((JavaObject) exp).getObject();

       // If we have a type, then just see if it's an instance of that.
       if (java_class_to == null) // This happens when we only want to wrap a Java object
         return true;

       Class oClass = o.getClass();

       // isAssignableFrom is false between a primitive class and its wrapper (int.class against
       // Integer.class). So each boxed value is matched to its primitive target explicitly.
       if (java_class_to.isAssignableFrom(oClass))
         {
         return true;
         }
       else if (java_class_to.equals(Integer.TYPE) &&
                oClass.equals(Integer.class))
         {
         return true;
         }
       else if (java_class_to.equals(Double.TYPE) &&
                oClass.equals(Double.class))
         {
         return true;
         }
       else if (java_class_to.equals(Float.TYPE) &&
                oClass.equals(Float.class))
         {
         return true;
         }
       else if (java_class_to.equals(Long.TYPE) &&
                oClass.equals(Long.class))
         {
         return true;
         }
       else if (java_class_to.equals(Character.TYPE) &&
                oClass.equals(Character.class))
         {
         return true;
         }
       else if (java_class_to.equals(Short.TYPE) &&
                oClass.equals(Short.class))
         {
         return true;
         }
       else if (java_class_to.equals(Byte.TYPE) &&
                oClass.equals(Byte.class))
         {
         return true;
         }
       else if (java_class_to.equals(Boolean.TYPE) &&
                oClass.equals(Boolean.class))
         {
         return true;
         }
       }
     else
       {
       // A Calrira expression itself is passed through when the parameter type accepts it, for
       // example a parameter declared as Expression.
       if (java_class_to.isAssignableFrom(exp.getClass()))
         return true;
       }


     // See if we have a string and can convert it to pass as a String or anything assignable for String
     if ((exp instanceof StringExpression) && (java_class_to.isAssignableFrom(String.class)))
       {
       return true;
       }

     // NOTE:  Don't try to use String.valueOf here.  It doesn't result in
     // custom binary-to-string conversions (such as quaternions, units, etc.)
     // so the result is likely to be less-than-informative.

     return false;
     } // end of canConvert.





   /**
     This maps a Calrira data type to a similar Java type.  This is used when
     calling Java from Calrira.

     @param exp the expression to convert to a Java type.
     @param c the desired Java class to map to.
   */

   public static Object map(Expression exp, Class c, Environment env)
     throws InvalidArgumentException
     {
     // UNDEF becomes null for every target, primitive ones included.
     if (exp == UndefExpression.UNDEF)
       {
       return null;
       }

     // Integer targets...
     // Integer, Long, BigInteger
     if (c.equals(Integer.TYPE) || c.equals(Integer.class))
       {
       // For integral targets, a unit expression must hold an integer that fits the type. Any
       // failure becomes an InvalidArgumentException carrying the formatted value.
       if (exp instanceof UnitExpression)
         {
         try
           {
           return new Integer(BuiltinFunctionSource.getIntegerValue(exp));
           }
         catch (NotAnIntegerException nrie)
           {
           throw new InvalidArgumentException("Cannot convert value " +
                                              env.format(exp) + " (" + exp +
                                              ") to " + c.getName() +
                                              ".\n " + nrie, exp);
           }
         }
       else if (exp instanceof JavaObject)
         {
         // Wrapped objects are returned as they are; convertTo does not look at the target class.
         return convertTo((JavaObject) exp, c);
         }
       else
         {
         throw new InvalidArgumentException("Cannot convert value " +
                                            env.format(exp) + " (" + exp +
                                            ") to " + c.getName() +
                                            ".", exp);
         }
       }

     if (c.equals(Long.TYPE) || c.equals(Long.class))
       {
       if (exp instanceof UnitExpression)
         {
         try
           {
           return new Long(BuiltinFunctionSource.getLongValue(exp));
           }
         catch (NotAnIntegerException nrie)
           {
           throw new InvalidArgumentException("Cannot convert value " +
                                              env.format(exp) + " (" + exp +
                                              ") to " + c.getName() +
                                              ".\n " + nrie, exp);
           }
         }
       else if (exp instanceof JavaObject)
         {
         return convertTo((JavaObject) exp, c);
         }
       else
         {
         throw new InvalidArgumentException("Cannot convert value " +
                                            env.format(exp) + " (" + exp +
                                            ") to " + c.getName() +
                                            ".", exp);
         }
       }

     if (c.equals(Byte.TYPE) || c.equals(Byte.class))
       {
       if (exp instanceof UnitExpression)
         {
         try
           {
           return new Byte(BuiltinFunctionSource.getByteValue(exp));
           }
         catch (NotAnIntegerException nrie)
           {
           throw new InvalidArgumentException("Cannot convert value " +
                                              env.format(exp) + " (" + exp +
                                              ") to " + c.getName() +
                                              ".\n " + nrie, exp);
           }
         }
       else if (exp instanceof JavaObject)
         {
         return convertTo((JavaObject) exp, c);
         }
       else
         {
         throw new InvalidArgumentException("Cannot convert value " +
                                            env.format(exp) + " (" + exp +
                                            ") to " + c.getName() +
                                            ".", exp);
         }
       }

     if (c.equals(Short.TYPE) || c.equals(Short.class))
       {
       if (exp instanceof UnitExpression)
         {
         try
           {
           return new Short(BuiltinFunctionSource.getShortValue(exp));
           }
         catch (NotAnIntegerException nrie)
           {
           throw new InvalidArgumentException("Cannot convert value " +
                                              env.format(exp) + " (" + exp +
                                              ") to " + c.getName() +
                                              ".\n " + nrie, exp);
           }
         }
       else if (exp instanceof JavaObject)
         {
         return convertTo((JavaObject) exp, c);
         }
       else
         {
         throw new InvalidArgumentException("Cannot convert value " +
                                            env.format(exp) + " (" + exp +
                                            ") to " + c.getName() +
                                            ".", exp);
         }
       }

     // BigInteger and BigDecimal failures are swallowed so the value can still match the generic
     // checks below. If none matches, the final exception reports it.
     if (c.equals(BigInteger.class))
       {
       // [GetBigIntegerValue will make sure the unit has an 
       // integer numeric value.  This may throw a 
       // NotAnIntegerException.]

       try
         {
         return BuiltinFunctionSource.getBigIntegerValue(exp);
         }
       catch (NotAnIntegerException e)
         {
         // Just fall through.
         }
       }

     if (c.equals(BigDecimal.class))
       {
       try
         {
         return BuiltinFunctionSource.getBigDecimalValue(exp);
         }
       catch (NotRealException e)
         {
         // Just fall through.
         }
       }

     // Floating point targets...
     // Float, Double
     if (c.equals(Double.TYPE) || c.equals(Double.class))
       {
       if (exp instanceof UnitExpression)
         {
         Unit u = ((UnitExpression) exp).getUnit();
         // Only dimensionless values convert, so 2 meters is rejected rather than handing over its
         // bare scale.
         if (!UnitMath.isDimensionless(u))
           {
           throw new InvalidArgumentException("Cannot convert non-dimensionless value to " + c.getName() + ".", exp);
           }

         try
           {
           // A non-real scale makes doubleValue throw NotRealException.
           return new Double(u.getScale().doubleValue());
           }
         catch (NotRealException nrie)
           {
           throw new InvalidArgumentException("Cannot convert non-real number to " + c.getName() + ".", exp);
           }
         }
       else if (exp instanceof JavaObject)
         {
         return convertTo((JavaObject) exp, c);
         }
       else
         {
         throw new InvalidArgumentException("Cannot convert value " +
                                            env.format(exp) + " (" + exp +
                                            ") to " + c.getName() +
                                            ".", exp);
         }
       }

     if (c.equals(Float.TYPE) || c.equals(Float.class))
       {
       if (exp instanceof UnitExpression)
         {
         Unit u = ((UnitExpression) exp).getUnit();
         if (!UnitMath.isDimensionless(u))
           {
           throw new InvalidArgumentException("Cannot convert non-dimensionless value to " + c.getName() + ".", exp);
           }

         double d = 0.0;
         try
           {
           d = u.getScale().doubleValue();
           }
         catch (NotRealException nrie)
           {
           throw new InvalidArgumentException("Cannot convert non-real number to " + c.getName() + ".", exp);
           }

         // max float:       3.4028234663852886e+38
         // negative of max: -3.4028234663852886e+38
         if ((d > Float.MAX_VALUE) || (d < -Float.MAX_VALUE))
           throw new InvalidArgumentException("Value " + d +
                                              " cannot fit in a float. " +
                                              c.getName() + ".", exp);

         // Only values within plus or minus Float.MAX_VALUE get here. Infinities fail the test
         // above, but NaN passes it because both comparisons are false. Precision is still lost,
         // e.g. 0.1 becomes 0.1f.
         return new Float(d);
         }
       else if (exp instanceof JavaObject)
         {
         return convertTo((JavaObject) exp, c);
         }
       else
         {
         throw new InvalidArgumentException("Cannot convert value " +
                                            env.format(exp) + " (" + exp +
                                            ") to " + c.getName() +
                                            ".", exp);
         }
       }

     // Boolean types
     if (c.equals(Boolean.TYPE) || c.equals(Boolean.class))
       {
       if (exp instanceof BooleanExpression)
         {
         // Returned boxed as a Boolean, which serves both the boolean and the Boolean target.
         return ((BooleanExpression)exp).getBoolean();
         }
       else if (exp instanceof JavaObject)
         {
         return convertTo((JavaObject) exp, c);
         }
       else
         {
         throw new InvalidArgumentException("Cannot convert value " +
                                            env.format(exp) + " (" + exp +
                                            ") to " + c.getName() +
                                            ".", exp);
         }
       }

     // OK, we don't know of any native mapping.  Maybe we were
     // passed in a JavaObject object, and can try to unpack that
     // and hope that it can be cast to the right type.

     if (exp instanceof JavaObject)
       {
       // If we have been passed a specific JavaObject, convert it to its
       // enclosed Java object and see if that fits.

       // TODO:
       // Of course, the conversion is the wrong thing to do if the object has a
       // specific implementation of canConvert or some mechanism like that.

       Object o = ((JavaObject)exp).getObject();

       // This is reached only for targets not handled above, or for BigInteger and BigDecimal
       // values that failed there.
       if (c.isAssignableFrom(o.getClass()))
         return o;
       }
     else
       {
       // If we have been passed an arbitrary Java object, return that.

       if (c.isAssignableFrom(exp.getClass()))
         return exp;
       }

     // TODO:  also check in the case that c.equals(StringBuilder.class)
     if (c.equals(Unit.class) && (exp instanceof UnitExpression))
       return ((UnitExpression) exp).getUnit();

     if (c.equals(CalriraImage.class) && (exp instanceof CalriraImageExpression))
       return ((CalriraImageExpression) exp).getCalriraImage();

     // Now do array mapping
     if (c.isArray())
       {
       if (exp instanceof ListExpression)
         {
         Class entryType = c.getComponentType();
         int n = exp.getChildCount();
         // The component type decides how each element is converted, so nested lists fill
         // multi-dimensional arrays. One failing element aborts the whole array with its
         // exception.
         Object array = Array.newInstance(entryType, n);
         try
           {
           for (int i = 0; i < n; i++)
             {
             Array.set(array, i, map(exp.getChild(i), entryType, env));
             }
           }
         catch (InvalidChildException ice)
           {
           throw new InvalidArgumentException("JavaMapper: when mapping Calrira list to Java array, got unexpected InvalidChildException", exp);
           }

         return array;
         }
       }

     // We weren't able to map our original object to a Java object.  If we
     // happen to have a Calrira String instance, and Java expects a String value,
     // we can naively attempt to convert the String to a Java String.

     if (exp instanceof StringExpression)
       {
       // See if the Java class can handle a String
       if (c.isAssignableFrom(String.class))
         {
         // This also serves Object, CharSequence and the other supertypes of String.
         return ((StringExpression) exp).getString();
         }
       }

     throw new InvalidArgumentException("JavaMapper.map: Cannot convert value " + env.format(exp) + " (" + exp +
                                        ") to " + c.getName() + ".", exp);
     }



   /**
     This maps a Java data type to a similar Calrira type.  This is used when
     calling Java from Calrira.

     @param obj the object to convert to a Calrira type
   */

   public static Expression map(Object obj)
     {
     // Null maps to UNDEF, the reverse of map(Expression, ...) turning UNDEF into null.
     if (obj == null)
       {
       return UndefExpression.UNDEF;
       }
     else if (obj instanceof Expression)
       {
       // Values that are already Calrira expressions are returned as they are, before any wrapping.
       return (Expression) obj;
       }
     else if (obj instanceof Integer)
       {
       return DimensionlessUnitExpression.construct(((Integer) obj).intValue());
       }
     else if (obj instanceof Long)
       {
       return DimensionlessUnitExpression.construct((Long) obj);
       }
     else if (obj instanceof Double)
       {
       return DimensionlessUnitExpression.construct(((Double) obj).doubleValue());
       }
     else if (obj instanceof Float)
       {
       return DimensionlessUnitExpression.construct(((Float) obj).floatValue());
       }
     else if (obj instanceof Character)
       {
       // TODO:  Is it better to return a StringExpression or a DimensionlessUnitExpression in this case?
       return new BasicStringExpression(((Character) obj).toString());
       }
     else if (obj instanceof String)
       {
       return new BasicStringExpression((String) obj);
       }
     else if (obj instanceof Boolean)
       {
       return CalriraBoolean.create(((Boolean) obj).booleanValue());
       }
     else if (obj instanceof Short)
       {
       // Short widens to int and keeps its sign. The byte case below does not: -1 becomes 255 and
       // -128 becomes 128.
       return DimensionlessUnitExpression.construct(((Short) obj).intValue());
       }
     else if (obj instanceof Byte)
       {
       // Bytes are mapped to the unsigned range 0-255.
       return DimensionlessUnitExpression.construct((((Byte) obj).intValue() + 256 ) % 256);
       }
     else if (obj instanceof Void)
       {
       return VoidExpression.VOID;
       }
     else if (obj instanceof BigInteger)
       {
       return DimensionlessUnitExpression.construct((BigInteger)obj);
       }
     else if (obj instanceof Unit)
       {
       return BasicUnitExpression.construct((Unit)obj);
       }
     else
       {
       // Everything else, such as arrays, maps and iterators, is wrapped as JavaObjectFactory
       // decides. obj is never null here.
       return JavaObjectFactory.create(obj);
       }
     }



   ///// METHODS FOR INTROSPECTING INTO METHODS AND CONSTRUCTORS /////

   /* These methods are used for introspection on methods and method calls
      to determine if an expression list can be converted into a list of
      arguments for a method.
   */

   public static boolean canMatch(Method m, ListExpression args, 
                                  Environment env)
     {
     return canMatch(m.getParameterTypes(), args, env);
     }

   public static boolean canMatch(Constructor c, ListExpression args,
                                  Environment env)
     {
     return canMatch(c.getParameterTypes(), args, env);
     }

   public static boolean canMatch(Class[] parameters, ListExpression args,
                                  Environment env)
     {
     int n = parameters.length;
     // The argument count must match exactly. A varargs parameter counts as a single array
     // argument.
     if (n != args.getChildCount())
       return false;
	
     for (int i = 0; i < n; i++)
       {
       Class c = parameters[i];
       try
         {
         // The first argument that cannot convert rejects the method. Passing here does not
         // promise that map succeeds, since lists are checked by their first element only.
         if (!canConvert(args.getChild(i), c, env))
           {
           return false;
           }
         }
       catch (InvalidChildException ice)
         {
         // We should never get this
         env.outputln("JavaObjectFunctionSource: Got unexpected error in getChild argument number " + 
                      i + ":\n" + ice);
         }
       }

     // This is also reached when getChild failed, because that error is only reported.
     return true;
     }


   /**
    * The target class is not consulted; the wrapped object is returned unchanged.
    */
   private static Object convertTo(JavaObject j, Class c)
     {
     return j.getObject();
     }




  } // end of class JavaMapper
