package calrira.expr;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * An Enumeration that yields the elements of several enumerations, one
 * after another, in the order they were added.  Null enumerations may be
 * added and are skipped.
 */
public class EnumerationStacker<T> implements Enumeration<T>
{
   /** The enumerations not yet exhausted, the current one first. */
   private Vector<Enumeration<T>> enums;

   public EnumerationStacker()
   {
      enums = new Vector<Enumeration<T>>();
   }

   /** Adds an enumeration to the end of the stack.  A null is ignored. */
   public void addEnumeration(Enumeration<T> e)
   {
      if (e != null)
         enums.addElement(e);
   }

   public boolean hasMoreElements()
   {
      // Drop exhausted enumerations from the front until one has elements.
      while (!enums.isEmpty())
      {
         if (enums.firstElement().hasMoreElements())
            return true;
         enums.removeElementAt(0);
      }
      return false;
   }

   public T nextElement()
   {
      if (!hasMoreElements())
         throw new NoSuchElementException("EnumerationStacker: no more elements");

      return enums.firstElement().nextElement();
   }
}
