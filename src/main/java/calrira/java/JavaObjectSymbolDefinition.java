package calrira.java;

import calrira.expr.CannotAssignException;
import calrira.expr.Expression;
import calrira.expr.InvalidArgumentException;
import calrira.expr.SymbolDefinition;

import java.lang.reflect.Field;

/**
 * This is a SymbolDefinition which represents a symbol basically bound to a
 * Java object and field.
 *
 */
public class JavaObjectSymbolDefinition implements SymbolDefinition
{
   //**********************
   //*  Private variables
   //**********************
   private Object object;
   private Field field;

   /**
    * Create a JavaObjectSymbolDefinition which is bound to the given
    * object and field.
    */
   public JavaObjectSymbolDefinition(Object object, Field field)
   {
      this.object = object;
      this.field = field;
   }

   /**
    * Assigns a new value to this symbol.
    */
   public void setValue(Expression newValue) throws CannotAssignException
   {
      // Map the new value to the field's type.
      Object mappedValue = null;
      try
      {
         // A failed conversion, whether it returns null or throws InvalidArgumentException, ends
         // as the CannotAssignException below. A null mapped value is therefore never stored.
         mappedValue = JavaMapper.map(newValue, field.getType(), null);
      }
      catch (InvalidArgumentException e) { }

      if (mappedValue == null)
      {
         throw new CannotAssignException(
            "JavaObjectSymbolDefinition: Could not convert types.",
            newValue);
      }

      // Set the value.
      try
      {
         // For a static field, Field.set ignores the object argument.
         field.set(object, mappedValue);
      }
      catch (IllegalAccessException e)
      {
         throw new CannotAssignException(
            "JavaObjectSymbolDefintion.  Cannot assign to value:" + e,
            newValue);
      }
   }


   /**
    * Returns the value of this symbol.  This is done with a reflective read.
    */
   public Expression getValue()
   {
      Expression value;
      try
      {
         // A failed reflective read returns null rather than throwing, so callers must handle a
         // null value.
         value = JavaMapper.map(field.get(object));
      }
      catch (IllegalAccessException e)
      {
         // This is unexpected; report it and return null.
         System.err.println(
            "JavaObjectSymbolDefintion.getValue():  Cannot read value:" + e);
         value = null;
      }

      return value;
   }

   public boolean isConstant()
   {
      // The field can change outside this interpreter, so it is never treated as constant.
      return false;
   }
} //// end class JavaObjectSymbolDefinition
