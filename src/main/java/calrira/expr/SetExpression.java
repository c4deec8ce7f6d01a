package calrira.expr;

/** A mutable mathematical set of unique items.  These are NOT ordered and
 *  iteration over elements may return items in an order that differs from
 *  put order.
 * <p>
 *  This is the interface that set datastructures implement. */
public interface SetExpression extends EnumeratingExpression
{
   /**
    * Type name shared by set implementations. Only HashingExpressions can be stored, checked or
    * removed, so membership is decided by hashing equivalence.
    */
   public static final String TYPE = "set";

   /** Returns the number of elements in the set. */
   public int getSize();

   /** Returns true if the element is contained in this set. */
   public boolean contains(HashingExpression expr);

   /** Returns an enumerating expression that enumerates the contents of
    *  the set. */
   public EnumeratingExpression getValues();

   /** Add an element to the set.  If an equivalent item is already in the
    *  set, nothing will happen. */
   public void put(HashingExpression element);

   /** Remove an element from the set.  If the element is not found in the
    *  set, nothing will happen. */
   public void remove(HashingExpression element);

   /** Removes all elements. */
   public void clear();
}
