package calrira.java;

import java.lang.reflect.Field;
import java.util.Hashtable;

/**
 * This class maps from a field name to a field object.
 * For example, if
 *
 * rate is defined as a field for class JavaClass, 
 *
 * JavaObjectFieldMap fieldMap = JavaObjectFieldMap.getFieldMap(JavaClass.class);
 * Field rateField       = fieldMap.getField("rate");
 *
 * would return the java.lang.reflect.Field that corresponds to "rate" in the Java object.
 * 
 * One instance is kept per class, and multiple field maps for differing classes can be held.
 * Constructing them can be somewhat expensive, therefore we construct them lazily.
 * No locking is done on this data, so there is a theoretical concurrency race if two threads tried
 * to create the map for the same class at the same time.  
 * However, this situation is unlikely and has no downside other than increased CPU overhead.
 *
 * So, at this time, we do not employ concurrency control on this object.
 */

public class JavaObjectFieldMap
  {
   /**
    * A mapping from java.lang.Class object -> JavaObjectFieldMap
    */

   private static Hashtable<Class,JavaObjectFieldMap> classMap = new Hashtable<Class,JavaObjectFieldMap>();


   /** The field map that maps from a String field name to a corresponding java.lang.reflect.Field object. */
   private Hashtable<String, Field> fieldMap;
   
   /** The Class object that this instance maps.  Used for creating the maps from field name to Field. */
   private Class classObj;

   /**
    * The map is filled in the constructor; getFieldMap caches the result per class.
    */
   private JavaObjectFieldMap(Class classObjParam)
     {
     this.classObj = classObjParam;
     populateFields();
     }


   /** Traverse the Java reflection API in order to map field names to objects. */
   private void populateFields()
     {
     fieldMap = new Hashtable<String, Field>();

     // getFields returns only public fields, inherited ones included, so private and protected
     // fields are never found.
     Field[] fields = classObj.getFields();
     
     for (Field field : fields)
       {
       // If a class and a supertype declare fields of the same name, whichever comes later in the
       // array replaces the earlier entry.
       fieldMap.put(field.getName(), field);
       }
     }
     

   /** Returns a corresponding Java field object for a given (simple, non-dotted) name. */
   public Field getField(String fieldName)
     {
     // Null when the class has no public field of that name.
     return fieldMap.get(fieldName);
     }


   /** Returns the instance of JavaObjectFieldMap for the given class. */
   public static JavaObjectFieldMap getFieldMap(Class c)
     {
     JavaObjectFieldMap fieldMap = classMap.get(c);

     if (fieldMap == null)
       {
       fieldMap = new JavaObjectFieldMap(c);

       // Add it to our class->fieldtable mapping.
       classMap.put(c, fieldMap);
       }

     return fieldMap;
     }

  } // end of class JavaObjectFieldMap
