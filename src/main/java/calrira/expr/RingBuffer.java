/*
 * Keeps the most recent elements of an expression list in a fixed array used circularly.
 * appendChild writes at writePos and advances it modulo capacity, and once the array is full each
 * append overwrites the oldest element. The logical list starts at slot (writePos - contained) mod
 * capacity, and getChild, setChild, popFirst, pop and evaluate all find their slots from that
 * start, so every mutator must keep writePos and contained in step. Script-level methods such as
 * push, pop and indexOf are registered once in a shared function source and act on whichever
 * buffer they are called on.
 */
package calrira.expr;

import calrira.errors.NotAnIntegerException;
import calrira.function.BasicFunctionSource;
import calrira.function.BuiltinFunctionSource;
import calrira.function.FunctionSource;
import calrira.function.SingleArgMethod;
import calrira.function.TwoArgMethod;
import calrira.function.ZeroArgMethod;
import calrira.object.EmptyObjectContextFrame;
import calrira.object.CalriraObject;
import calrira.symbolic.MatchingContext;

/** This implements a list that has a fixed capacity and adding elements
 *  to the end will automatically overwrite elements at the beginning when the
 *  maximum capacity is reached. */
public class RingBuffer<T extends Expression> implements ListExpression<T>, CalriraObject, DeepCopyable
{
   /**
    * Type name returned by getExpressionType and compared in isA.
    */
   public static final  String TYPE = "RingBuffer";

   /**
    * One function source shared by every RingBuffer instance, since each registered method
    * receives the buffer as an argument instead of holding it.
    */
   protected static final RingBufferFunctionSource methods = new RingBufferFunctionSource();

   /**
    * Created lazily by getContextFrame and reused after that.
    */
   private EmptyObjectContextFrame contextFrame;

   /**
    * Length of the backing array; nothing reallocates elements, so the buffer never holds more
    * than this many items.
    */
   private int capacity;
   /**
    * Backing array indexed circularly; slots freed by pop and popFirst are set back to null.
    */
   public T[] elements;
   /**
    * Number of logical elements, from 0 to capacity; the oldest one sits contained slots behind
    * writePos.
    */
   private int contained;
   private int writePos;   // Next position to write to.


   // -----------------------------------------------------------------------
   // Constructors

   public RingBuffer(int capacity)
   {
      // Capacity must be positive, because every index step takes a remainder by capacity and a
      // zero capacity would make appendChild throw ArithmeticException.
      this.capacity = capacity;
      // Java can't create a generic array directly, so an Expression array is cast to T[]; the
      // unchecked cast holds because T extends Expression.
      elements = (T[]) new Expression[capacity];
      contained = 0;
      writePos = 0;
   }

   /** Copy constructor.  Uses appendChild() to add all the original elements
    *  in order, deep-copying them up to maxDepth levels deep. */
   public RingBuffer(RingBuffer<T> orig, int maxDepth)
   {
      // The copy starts empty with the same capacity and is refilled in logical order, so its
      // oldest element lands at slot 0 whatever the original's writePos was.
      this.capacity = orig.capacity;
      this.writePos = 0;
      this.contained = 0;
      this.elements = (T[]) new Expression[capacity];
      int size = orig.getChildCount();

      // This copy uses up one level of depth before its elements are copied; a negative maxDepth
      // is passed on unchanged.
      if (maxDepth >= 0)
         maxDepth--;

      try
      {
         for (int i = 0; i < size; i++)
         {
            T element = orig.getChild(i);
            // Elements that are not DeepCopyable are shared with the original instead of copied.
            if (element instanceof DeepCopyable)
               element = (T) ((DeepCopyable)element).deepCopy(maxDepth);
            this.appendChild(element);
         }
      }
      catch (InvalidChildException ice)
      {
         // Indices stay below getChildCount, so getChild is not expected to throw; if it does, the
         // copy keeps the elements appended so far.
         System.err.println("RingBuffer:  Unexpected InvalidChildException:\n  " + ice);
      }
   }


   // -----------------------------------------------------------------------
   // Basic accessors

   /** Returns the maximum capacity, NOT the current number of elements. */
   public int getCapacity() { return capacity; }

   public int getChildCount()
   {
      return contained;
   }

   public T getChild(int i) throws InvalidChildException
   {
      // Only logical indices 0 to contained-1 are valid, counted from the oldest element.
      if (i >= contained || i < 0)
         throw new InvalidChildException("RingBuffer.getChild:  Attempted to get child " + i + " but only " + contained + " elements are in the list.", this);

      // Example: with capacity 4, writePos 1 and contained 3, the oldest element is at slot
      // (1-3+0+4)%4 = 2 and index 2 is at (1-3+2+4)%4 = 0. Adding capacity keeps the dividend
      // non-negative, since Java's % keeps the sign of a negative dividend.
      return (T) elements[((writePos - contained + i) + capacity) % capacity];
   }

   public void setChild(int i, T elem, Environment env) throws CannotAssignException
   {
      // Unlike getChild, any index up to capacity-1 is accepted, so setting past the current end
      // lengthens the list; slots between the old end and i are not written.
      if (i < 0 || i >= capacity)
         throw new CannotAssignException("RingBuffer.setChild:  Attempted to set child " + i + " but maximum capacity is " + capacity + ".", this);

      // Example: with capacity 5, writePos 3 and contained 3, setChild(4) writes slot 4; then
      // writePos becomes (3+4+1-3)%5 = 0 and contained becomes 5, and the oldest element stays at
      // slot 0.
      elements[((writePos - contained + i) + capacity) % capacity] = elem;

      // Setting past the current end grows contained to i + 1, and writePos moves on with it so
      // that the oldest element stays in place.
      if (i >= contained)
      {
         writePos = (writePos + i + 1 - contained) % capacity;
         contained = i + 1;
      }
   }

   public boolean isFull()
   {
      return contained == capacity;
   }

   /** Add an element to the end of this RingBuffer.  If the capacity was already
    *  reached, this will overwrite the oldest element. */
   public void appendChild(T elem)
   {
      // Once the buffer is full, writePos already points at the oldest element, so this write
      // replaces it; because contained stays at capacity, the logical start moves forward by one.
      elements[writePos] = elem;
      writePos = (writePos + 1) % capacity;

      if (contained < capacity)
         contained++;
   }

   public void prependChild(T elem)
   {
      // Writes the slot just before the oldest element. When full this is writePos-1, the newest
      // element, which gets overwritten. Adding 2*capacity keeps the sum non-negative even when
      // contained equals capacity.
      elements[(writePos - contained - 1 + 2 * capacity) % capacity] = elem;
      // When not full, raising contained moves the logical start back onto the new slot. When
      // full, writePos steps back instead, which drops the newest element and makes the prepended
      // one the oldest.
      if (contained < capacity)
         contained++;
      else
         writePos = (writePos - 1 + capacity) % capacity;
   }

   public void appendAll(Expression list, Environment env) throws CannotAssignException, EvaluationException
   {
      // Lists are copied by index and enumerations are drained one element at a time; anything
      // else is first converted to a list by ArrayUtils.toArray.
      if (list instanceof ListExpression)
      {
         appendAllList((ListExpression)list, env);
      }
      else if (list instanceof EnumeratingExpression)
      {
         appendAll((EnumeratingExpression)list, env);
      }
      else
      {
         ListExpression listExpr = ArrayUtils.toArray(list, env);
         appendAllList(listExpr, env);
      }
   }

   private void appendAllList(ListExpression listExpr, Environment env) throws CannotAssignException
   {
      int numItems = listExpr.getChildCount();

      int start = 0;
      // Later appends would overwrite every item before the last capacity ones, so those items are
      // skipped. Example: capacity 3 with 5 items starts at index 2 and appends items 2, 3 and 4.
      if (numItems > capacity)
         start = numItems - capacity;

      try
      {
         for (int i = start; i < numItems; i++)
         {
            T item = (T) listExpr.getChild(i);
            appendChild(item);
         }
      }
      catch (InvalidChildException ice)
      {
         // The error goes to the environment's output, and items appended before it stay in the
         // buffer.
         env.outputln("RingBuffer.appendAll:  Unexpected InvalidChildException.");
      }
   }

   private void appendAll(EnumeratingExpression<Expression> enu, Environment env) throws CannotAssignException, EvaluationException
   {
      // The enumeration is appended in order, so once the buffer fills only the last capacity
      // items remain.
      CalriraEnumeration<Expression> en = enu.getEnumeration(env);

      try
      {
         Expression item = en.getNext(env);

         // A null from getNext marks the end of the enumeration.
         while (item != null)
         {
            appendChild((T) item);

            item = en.getNext(env);
         }
      }
      finally
      {
         // Disposal runs in finally, so the enumeration is released even when getNext or
         // appendChild throws.
         en.dispose();
      }
   }

   public T popFirst()
   {
      Expression p = null;

      if (contained != 0)
      {
         // Removes the oldest element. writePos stays put because lowering contained by one
         // already moves the logical start forward. Returns null when the buffer is empty.
         int start = (writePos - contained + capacity) % capacity;
         p = elements[start];
         elements[start] = null;
         contained--;
      }

      return (T) p;
   }

   public T pop()
   {
      Expression p = null;

      if (contained != 0)
      {
         // Removes the newest element, which sits just before writePos; writePos steps back with
         // wraparound so that the freed slot is written next. Returns null when the buffer is
         // empty.
         int start = (writePos - 1 + capacity) % capacity;
         writePos--;
         if (writePos < 0)
            writePos = capacity - 1;
         p = elements[start];
         elements[start] = null;
         contained--;
      }

      return (T) p;
   }

   public CalriraEnumeration<T> getEnumeration(Environment env) throws EvaluationException
   {
      // Enumerates through the ListExpression interface, so elements come out oldest first.
      return new ListEnumerator<T>(this);
   }

   public Expression evaluate(Environment env) throws EvaluationException
   {
      // The result is a new plain list of evaluated elements, oldest first; the buffer itself is
      // left as it was.
      BasicListExpression newList = new BasicListExpression(contained);

      int pos = (writePos - contained + capacity) % capacity;

      for (int i = 0; i < contained; i++)
      {
         newList.appendChild(elements[pos].evaluate(env));
         pos++;
         pos = pos % capacity;
      }

      return newList;
   }

   public boolean isConstant()
   {
      return false;
   }

   public boolean structureEquals(Expression expr, MatchingContext mc,
                                  Environment env, boolean strict)
   {
      // A buffer matches itself at once; otherwise ArrayUtils compares the children in logical
      // order.
      if (this == expr)
         return true;

      return ArrayUtils.childrenEqual(this, expr, mc, env, strict);
   }

   public String getExpressionType()
   {
      return TYPE;
   }

   public int hashCode()
   {
      return ArrayUtils.hashCode(this);
   }

   public boolean equals(Object o)
   {
      // Any ListExpression, not only a RingBuffer, can be equal to this buffer; the comparison and
      // hashCode both go through ArrayUtils.
      if (! ( o instanceof ListExpression) )
         return false;

      ListExpression other = (ListExpression) o;
      return ArrayUtils.equals(this, other);
   }

   public void iHaveOverriddenHashCodeAndEqualsDummyMethod()
   {
   }

   /** Returns a description of the methods of this expression. */
   public FunctionSource getFunctionSource(Environment env)
   {
      return methods;
   }

   public boolean isA(String type)
   {
      return type == TYPE || type == "array";
   }

   /** Returns the ContextFrame associated with this Calrira object, creating
    *  it on first use.
    */
   public ContextFrame getContextFrame(Environment env)
   {
      if (contextFrame == null)
         contextFrame = new EmptyObjectContextFrame(this);

      return contextFrame;
   }

   /** Generate a deep copy of this data structure, up to maxdepth levels
    *  deep.
    */
   public Expression deepCopy(int maxdepth)
   {
      // The copy constructor does the copying and uses up one level of depth.
      return new RingBuffer<T>(this, maxdepth);
   }



   // ---------------------------------------------------------------------
   // Function source implementation

   /** This is the function source implementation for RingBuffer methods.
    */
   private static class RingBufferFunctionSource extends BasicFunctionSource
   {
      private RingBufferFunctionSource()
      {
         // Registers each script-level method by name; entries under the same name, such as
         // indexOf, differ by argument count.
         super("RingBuffer");

         addFunctionDefinition("push", new SingleArgMethod<RingBuffer>(false)
         {
            protected Expression doMethod(Environment env, RingBuffer ringBuffer,
                                          Expression elem) throws EvaluationException
            {
               ringBuffer.appendChild(elem);
               return VoidExpression.VOID;
            }
         });

         addFunctionDefinition("pushFirst", new SingleArgMethod<RingBuffer>(false)
         {
            protected Expression doMethod(Environment env, RingBuffer ringBuffer,
                                          Expression elem) throws EvaluationException
            {
               ringBuffer.prependChild(elem);
               return VoidExpression.VOID;
            }
         });

         addFunctionDefinition("pushAll", new SingleArgMethod<RingBuffer>(false)
         {
            protected Expression doMethod(Environment env, RingBuffer ringBuffer,
                                          Expression elem) throws EvaluationException
            {
               ringBuffer.appendAll(elem, env);
               // Unlike push and pushFirst, which return VOID, pushAll returns the buffer itself.
               return ringBuffer;
            }
         });

         addFunctionDefinition("pop", new ZeroArgMethod<RingBuffer>(false)
         {
            protected Expression doMethod(Environment env, RingBuffer ringBuffer) throws EvaluationException
            {
               Expression result = ringBuffer.pop();

               // A null from pop or popFirst means the buffer was empty, and the script gets an
               // InvalidArgumentException instead.
               if (result == null)
                  throw new InvalidArgumentException("Tried to pop from empty RingBuffer.", ringBuffer);

               return result;
            }
         });

         addFunctionDefinition("popFirst", new ZeroArgMethod<RingBuffer>(false)
         {
            protected Expression doMethod(Environment env, RingBuffer ringBuffer) throws EvaluationException
            {
               Expression result = ringBuffer.popFirst();

               if (result == null)
                  throw new InvalidArgumentException("Tried to pop from empty RingBuffer.", ringBuffer);

               return result;
            }
         });

         addFunctionDefinition("isEmpty", new ZeroArgMethod<RingBuffer>(false)
         {
            protected Expression doMethod(Environment env, RingBuffer ringBuffer) throws EvaluationException
            {
               // Emptiness is judged by ArrayUtils through the list view.
               return CalriraBoolean.create(ArrayUtils.isEmpty(ringBuffer));
            }
         });


         addFunctionDefinition("isFull", new ZeroArgMethod<RingBuffer>(false)
         {
            protected Expression doMethod(Environment env, RingBuffer ringBuffer) throws EvaluationException
            {
               return CalriraBoolean.create(ringBuffer.isFull());
            }
         });


         addFunctionDefinition("contains", new SingleArgMethod<RingBuffer>(false)
         {
            protected Expression doMethod(Environment env, RingBuffer ringBuffer,
                                          Expression item) throws EvaluationException
            {
               return CalriraBoolean.create(ArrayUtils.contains(ringBuffer, item, env));
            }
         });

         addFunctionDefinition("indexOf", new SingleArgMethod<RingBuffer>(false)
         {
            protected Expression doMethod(Environment env, RingBuffer ringBuffer,
                                          Expression item) throws EvaluationException
            {
               // The one-argument form searches from index 0, and the found index is wrapped as a
               // dimensionless number.
               return DimensionlessUnitExpression.construct(ArrayUtils.indexOf(ringBuffer, item, 0, env));
            }
         });

         addFunctionDefinition("indexOf", new TwoArgMethod<RingBuffer>(false)
         {
            protected Expression doMethod(Environment env, RingBuffer ringBuffer,
                                          Expression item, Expression start) throws EvaluationException
            {
               try
               {
                  // The start argument must convert to an integer; otherwise NotAnIntegerException
                  // becomes an InvalidArgumentException that names the value.
                  return DimensionlessUnitExpression.construct(ArrayUtils.indexOf(ringBuffer, item,
                     BuiltinFunctionSource.getIntegerValue(start), env));
               }
               catch (NotAnIntegerException nnie)
               {
                  throw new InvalidArgumentException("Argument 2 to RingBuffer.indexOf[item, index] must be a positive integer." +
                     "  Value was " + env.format(start),  this);
               }
            }
         });

         addFunctionDefinition("lastIndexOf", new SingleArgMethod<RingBuffer>(false)
         {
            protected Expression doMethod(Environment env, RingBuffer ringBuffer,
                                          Expression item) throws EvaluationException
            {
               // The one-argument form searches backwards from the newest element, at index
               // getChildCount()-1.
               return DimensionlessUnitExpression.construct(ArrayUtils.lastIndexOf(ringBuffer, item, ringBuffer.getChildCount() - 1, env));
            }
         });

         addFunctionDefinition("lastIndexOf", new TwoArgMethod<RingBuffer>(false)
         {
            protected Expression doMethod(Environment env, RingBuffer ringBuffer,
                                          Expression item, Expression start) throws EvaluationException
            {
               try
               {
                  return DimensionlessUnitExpression.construct(ArrayUtils.lastIndexOf(ringBuffer, item,
                     BuiltinFunctionSource.getIntegerValue(start), env));
               }
               catch (NotAnIntegerException nnie)
               {
                  throw new InvalidArgumentException("Argument 2 to RingBuffer.lastIndexOf[item, index] must be a positive integer." +
                     "  Value was " + env.format(start),  this);
               }
            }
         });
      }
   }
}
