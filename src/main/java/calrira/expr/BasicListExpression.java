/*
 * Holds a growable list of child expressions and gives the scripting language its "array" type:
 * evaluation, destructuring assignment, in-place mutation and a table of list methods. Children
 * live in the inherited children Vector. setChild, insertChild, removeChild, clear and timSort
 * edit that Vector directly, and the allConstant flag decides whether evaluate can return the list
 * unchanged. Every list shares the one static BasicListFunctionSource. Its anonymous method
 * objects receive the target list as theList and work only through these mutators, getChild,
 * getChildCount and truncate. They also use helpers from ArrayUtils and BuiltinFunctionSource.
 */
package calrira.expr;

import calrira.errors.NotAnIntegerException;
import calrira.function.BasicFunctionSource;
import calrira.function.BuiltinFunctionSource;
import calrira.function.Combinations;
import calrira.function.DefaultOrderer;
import calrira.function.CalriraComparator;
import calrira.function.CalriraFunctionOrderer;
import calrira.function.FunctionDefinition;
import calrira.function.FunctionSource;
import calrira.function.Permutation;
import calrira.function.SingleArgMethod;
import calrira.function.TwoArgMethod;
import calrira.function.ZeroArgMethod;
import calrira.object.EmptyObjectContextFrame;
import calrira.object.CalriraObject;
import calrira.symbolic.MatchingContext;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

public class BasicListExpression
    extends NonTerminalExpression
    implements ListExpression<Expression>, AssignableExpression, CalriraObject, DeepCopyable {

   /**
    * A single static table, built once when the class loads and returned by getFunctionSource for
    * every list instance, so registering a method here makes it visible on all lists.
    */
   protected static final BasicListFunctionSource methods = new BasicListFunctionSource();

   //=======================================================================================
   //===== state
   
   /**
    * Flag to know whether all the children are constant.  The benefit to knowing this is that
    * we can skip the expensive copy operation in evaluate() if all the children are
    * constant.
    */
   protected boolean allConstant;   
   
   
   /**
    * A cached context frame to return to the user.  It is created lazily on first request.
    */
   private EmptyObjectContextFrame contextFrame;

   
   //=======================================================================================
   //===== constructors
   public BasicListExpression(int size) {
      // allConstant starts false, so the first evaluate call walks the children even if every one
      // is constant.
      super(size);
      allConstant = false;
      contextFrame = null;
   }

   /**
    * The new list's context frame is left null rather than taken from b, because a frame is built
    * around one specific list in getContextFrame. The flag is read while holding b's monitor, the
    * same lock that setChild and timSort take.
    */
   public BasicListExpression(BasicListExpression b) {
      super(b);
      synchronized (b) {
         this.allConstant = b.allConstant;
         this.contextFrame = null;
      }
   }


   /**
    * Used by deepCopy. The copy inherits b's constant flag, so a list already proven constant
    * stays constant after copying.
    */
   public BasicListExpression(BasicListExpression b, int recurseLevels) {
      super(b, recurseLevels);
      this.allConstant = b.allConstant;
      this.contextFrame = null;
   }

   /**
    * The flag is false, so the first evaluate checks each element.
    */
   public BasicListExpression(Expression[] expressions) {
      super(expressions);
      allConstant = false;
      this.contextFrame = null;
   }

   /**
    * Same flag rule as the array constructor: the first evaluate decides constancy.
    */
   public BasicListExpression(Vector<Expression> v) {
      super(v);
      allConstant = false;
      this.contextFrame = null;
   }

   //=======================================================================================
   //===== methods
   
   @Override
   public Expression evaluate(Environment env) throws EvaluationException {
      // Optimization -- skip this hideously expensive copy if we have no expressions that are non-constant.
      if (!allConstant) {
         // Evaluates left to right. While every child seen so far is constant, each result is
         // written back into this list. At the first non-constant child, a fresh list takes over,
         // and this list's remaining slots are left as they were. For [1, x, 2], slot 0 is
         // evaluated into this list; at slot 1 a new three-slot list copies slot 0 and gets x's
         // value; slot 2 also goes into the new list because allConstants is already false. That
         // new list is returned.
         int len = getChildCount();
         BasicListExpression finalExpr = null;
         boolean allConstants = true;

         for (int i = 0; i < len; i++) {
            Expression expr = getChild(i);
            if (!allConstants || !expr.isConstant()) {
               // Was there a previous non-constant expression?  If not,
               // create a new BasicListExpression and assign all previous expressions.
               if (allConstants) {
                  allConstants = false;
                  // The new list's flag starts false, and setChild only ANDs into it, so the
                  // returned list keeps allConstant false and is re-examined if it is evaluated
                  // again.
                  finalExpr = new BasicListExpression(len);

                  // Assign all the previous expressions (constant ones)
                  // to the final expression
                  for (int j = 0; j < i; j++) {
                     // Copies the already-evaluated constants from this list; they are not
                     // evaluated a second time.
                     finalExpr.setChild(j, getChild(j), env);
                  }
               }

               // Once the switch has happened, every later child goes through this branch,
               // constant or not, so nothing more is written into this list.
               finalExpr.setChild(i, expr.evaluate(env), env);
            } else //We've had all constants so far.  Eval() and assign to ourself
            {
               // The setChild call here cannot raise the flag; it stays false until the loop ends
               // with every child constant.
               setChild(i, expr.evaluate(env), env);
            }
         }
         if (allConstants) {
            // From now on evaluate returns this immediately, because the flag is only cleared by
            // later setChild or insertChild calls that add non-constant children.
            allConstant = true;
         } else {
            return finalExpr;
         }
      }
      return this;
   }

   /**
    * Reports the cached flag, not a fresh scan. A list counts as constant only after an evaluate
    * found every child constant, after clear, or when copied from such a list.
    */
   @Override
   public boolean isConstant() {
      return allConstant;
   }

   @Override
   public synchronized void setChild(int index, Expression e, Environment env)
         throws CannotAssignException {
      // Writing past the end grows the list and fills the gap with UNDEF. For size 2 and index 5,
      // the Vector is resized to 6, slots 2 to 4 become UNDEF and slot 5 gets e. When index equals
      // size, the fill loop runs zero times and e is simply appended.
      int size = getChildCount();
      if (index < 0) {
         throw new CannotAssignException("Cannot assign to negative index " + index, this);
      }

      if (index >= size) {
         if (children == null) {
            // The children Vector may not exist yet; it is created here with room for the
            // requested index.
            children = new Vector<>(index + 1);
         }
         children.setSize(index + 1);
         for (int i = size; i < index; i++) {
            children.setElementAt(UndefExpression.UNDEF, i);
         }
      }

      children.setElementAt(e, index);
      // The flag can only be lowered here, never raised: a non-constant child clears it, and a
      // constant child leaves it as it was.
      allConstant = allConstant && e.isConstant();
   }

   /**
    * Insert the specified element at the specified index, shifting elements to the right, etc.
    *
    * @param index Element to insert at, expressed as an integer (not a unit as elsewhere in the code).
    * @param e     Element to insert.
    */
   public void insertChild(int index, Expression e) throws CannotAssignException {
      // Vector.insertElementAt accepts only indices from 0 to the current size and throws
      // ArrayIndexOutOfBoundsException otherwise. The "insert" list method routes indices at or
      // beyond the end to setChild instead, and pushFirst always passes 0, which also works on an
      // empty list.
      if (children == null) {
         children = new Vector<>(index + 1);
      }

      children.insertElementAt(e, index);
      allConstant = allConstant && e.isConstant();
   }

   /**
    * Remove the specified element, shifting elements to the left, etc.
    *
    * @param index Index of the element to remove.  Can be larger than the size and
    *              it will be ignored.
    */
   public void removeChild(int index) {
      // An index at or past the end is silently ignored. Callers in this class check for negative
      // indices before calling.
      int size = getChildCount();
      if (index < size) {
         children.removeElementAt(index);
      }
   }

   /**
    * Remove all the elements from this list.
    */
   public void clear() {
      // An empty list has no non-constant children, so the flag is set true even when the Vector
      // was never created.
      if (children != null) {
         children.removeAllElements();
      }
      allConstant = true;
   }

   // Assigns each element of this list to the corresponding element
   // of the right-hand side.  If the right-hand side has more elements
   // than this, they're ignored.  If it has fewer, assign undef to the
   // extra elements of this.  If any elements are not assignable, a
   // CannotAssignException is thrown.
   @Override
   public void assign(Expression expr, Environment env) throws EvaluationException {
      // Trace: [a, b, c] = [1, 2] gives a=1, b=2, c=UNDEF. [a, b] = 5, where 5 has no children,
      // gives a=5 and b=UNDEF, because the loop then starts at 1 and 1 >= rightSize. When this
      // list is empty, nothing is assigned.
      int thisSize = getChildCount();
      int rightSize = expr.getChildCount();

      int start = 0;
      // If the right-hand side has no children, assign it whole to the first element.
      if (rightSize == 0 && thisSize > 0) {
         // A childless right-hand side, such as a plain number, goes whole into the first target
         // instead of being indexed.
         Expression e = getChild(0);
         if (e instanceof AssignableExpression) {
            AssignableExpression a = (AssignableExpression) e;
            a.assign(expr, env);
         } else {
            throw new CannotAssignException("Could not assign to " + e, this);
         }
         start = 1;
      }

      for (int i = start; i < thisSize; i++) {
         Expression t = getChild(i);

         if (t instanceof AssignableExpression) {
            AssignableExpression a = (AssignableExpression) t;
            if (i >= rightSize) {
               a.assign(UndefExpression.UNDEF, env);
            } else {
               a.assign(expr.getChild(i), env);
            }
         } else {
            // Targets before the failing one have already been assigned, and those assignments are
            // not undone.
            throw new CannotAssignException("Could not assign to " + t, this);
         }
      }
   }




   @Override
   public CalriraEnumeration getEnumeration(Environment env) {
      // Returns a new enumerator over this list on each call, so separate loops do not share
      // position.
      return new ListEnumerator<>(this);
   }

   @Override
   public FunctionSource getFunctionSource(Environment env) {
      return methods;
   }

   @Override
   public ContextFrame getContextFrame(Environment env) {
      // Built lazily and cached for the life of this list; copies start without a frame and build
      // their own.
      if (contextFrame == null) {
         contextFrame = new EmptyObjectContextFrame(this);
      }
      return  contextFrame;
   }


   @Override
   public boolean isA(String name) {
      // Answers true only for "array", the same string getExpressionType returns.
      return name.equals("array");
   }

   @Override
   public boolean structureEquals(Expression b, MatchingContext context, Environment env, boolean strict) {
      // Same-object check first, then element-wise comparison against any ListExpression, not only
      // BasicListExpression, so differently implemented lists with matching children can match.
      if (this == b) {
         return true;
      }

      if (b instanceof ListExpression)
      {
         return childrenEqual(b, context, env, strict);
      }

      return false;
   }

   @Override
   public String getExpressionType() {
      return "array";
   }

   @Override
   public Expression deepCopy(int recurseLevels) {
      return new BasicListExpression(this, recurseLevels);
   }

   @Override
   public int hashCode() {
      // Both hashCode and equals go through ArrayUtils, so lists that ArrayUtils.equals treats as
      // equal must get the same hash; change the two together.
      return ArrayUtils.hashCode(this);
   }

   @Override
   public boolean equals(Object o) {
      // Accepts any ListExpression as the other side, mirroring structureEquals.
      if (!(o instanceof ListExpression)) {
         return false;
      }

      ListExpression<?> l = (ListExpression) o;
      return ArrayUtils.equals(this, l);
   }

   /**
    * Empty body; it exists only to satisfy the declaration it overrides.
    */
   @Override
   public void iHaveOverriddenHashCodeAndEqualsDummyMethod() {
   }

   /**
    * Sort this list using the specified comparator with the fast Tim Sort algorithm.
    * @param comp The comparator to sort using.  If null, use DefaultOrderer together
    *             with convertBeforeArg.
    * @param convertBeforeArg If not null, use this argument to convert the elements before
    *             applying the comparator.  This argument is ignored if comp is not null.
    * @param env The environment to use
    * @throws CannotAssignException
    */
   public synchronized void timSort(Comparator<Expression> comp, Expression convertBeforeArg, Environment env) throws CannotAssignException {
      // With no comparator, DefaultOrderer is used and convertBeforeArg is handed to the
      // comparator. When a comparator is passed in, convertBeforeArg is not used here, so callers
      // must build any conversion into that comparator themselves.
      if (comp == null) {
         comp = new CalriraComparator(DefaultOrderer.INSTANCE, env, convertBeforeArg);
      }

      // This is synchronized because we examine a snapshot of this object before calling
      // setChild().  A modification between the snapshot and the set calls would
      // be bad.
      synchronized (children) {
         // Sorts a snapshot array, not the Vector itself. Arrays.sort on objects with a comparator
         // is a stable merge sort, so equal elements keep their relative order.
         Expression[] raw = new Expression[children.size()];
         raw = children.toArray(raw);
         Arrays.sort(raw, comp);
         int len = raw.length;
         for (int i = 0; i < len; i++) {
            // Writes the sorted elements back through setChild. All indices are below the size, so
            // no UNDEF padding happens, and the constant flag is updated the same way as for any
            // other write.
            this.setChild(i, raw[i], env);
         }
      }
   }


   // INTERNAL STATIC CLASS
   private static class BasicListFunctionSource extends BasicFunctionSource {

      private BasicListFunctionSource() {
         // Registers every list method by name. Some names, such as remove, subsets, indexOf,
         // lastIndexOf, lexicographicPermute and timSort, are registered more than once with a
         // different argument count (ZeroArg, SingleArg or TwoArg).
         super("BasicListExpression");

         // Add the other methods of this class

         addFunctionDefinition("push",
               new SingleArgMethod<BasicListExpression>(false) {
                  @Override
                  protected Expression doMethod(Environment env, BasicListExpression theList,
                                                Expression arg) throws EvaluationException {
                     // Appending is done by setChild at index == size, which extends the list by
                     // one with no padding.
                     int size = theList.getChildCount();

                     theList.setChild(size, arg, env);
                     return VoidExpression.VOID;
                  }
               }
         );

         addFunctionDefinition("pushAll",
               new SingleArgMethod<BasicListExpression>(false) {
                  @Override
                  protected Expression doMethod(Environment env, BasicListExpression theList,
                                                Expression arg) throws EvaluationException
                  {
                     // Unlike push, this returns the list itself rather than VOID.
                     ArrayUtils.appendAll(theList, arg, env);
                     return theList;
                  }
               }
         );

         addFunctionDefinition("pop",
               new ZeroArgMethod<BasicListExpression>(false) {
                  @Override
                  protected Expression doMethod(Environment env, BasicListExpression theList)
                          throws EvaluationException {
                     int s = theList.getChildCount();
                     int index = s - 1;

                     // An empty list gives index -1, which is reported as an error rather than
                     // passed to getChild.
                     if (index < 0) {
                        throw new InvalidArgumentException("Attempted to pop from an empty list.", theList);
                     }

                     Expression e = theList.getChild(index);
                     theList.removeChild(index);
                     return e;
                  }
               }
         );

         addFunctionDefinition("insert",
               new TwoArgMethod<BasicListExpression>(false) {
                  @Override
                  protected Expression doMethod(Environment env, BasicListExpression theList,
                                                Expression indexUnit, Expression newElement
                                                ) throws EvaluationException {
                     int index;
                     // Get an integer out of the unit.
                     try {
                        // The position arrives as a unit expression and must hold an integer
                        // value; anything else is reported with the formatted value.
                        index = BuiltinFunctionSource.getIntegerValue(indexUnit);
                     } catch (NotAnIntegerException e) {
                        throw new InvalidArgumentException("First argument to insert[pos, value] must be an integer, value was "
                              + env.format(indexUnit), indexUnit);
                     }

                     if (index < 0) {
                        throw new InvalidArgumentException("BasicListExpression.insert passed negative index: " + index,
                              theList);
                     }

                     // A position at or past the end goes through setChild, which pads with UNDEF.
                     // For a list [a, b], insert[5, x] gives [a, b, undef, undef, undef, x].
                     // Positions inside the list shift later elements right through insertChild.
                     if (index >= theList.getChildCount()) {
                        theList.setChild(index, newElement, env);
                     } else {
                        theList.insertChild(index, newElement);
                     }

                     return VoidExpression.VOID;
                  }
               }
         );

         addFunctionDefinition("removeValue",
               new SingleArgMethod<BasicListExpression>(false) {
                  @Override
                  protected Expression doMethod(Environment env, BasicListExpression theList,
                                                Expression arg) throws EvaluationException
                  {
                     int size = theList.getChildCount();
                     // Stops at the first element that compares EQUALS to arg, so at most one
                     // element is removed; the boolean result tells whether anything was found.
                     for (int i = 0; i < size; i++) {
                        Expression e = theList.getChild(i);
                        if (ComparisonExpression.doComparison(e, arg, ComparisonType.EQUALS,
                                                              env))
                        {
                           theList.removeChild(i);
                           return CalriraBoolean.TRUE;
                        }
                     }

                     // If we didn't find the element, then don't remove anything and return false.
                     return CalriraBoolean.FALSE;
                  }
               }
         );

         addFunctionDefinition("removeAll",
               new SingleArgMethod<BasicListExpression>(false) {
                  @Override
                  protected Expression doMethod(Environment env, BasicListExpression theList,
                                                Expression arg) throws EvaluationException
                  {
                     int size = theList.getChildCount();
                     for (int i = 0; i < size; i++) {
                        Expression e = theList.getChild(i);
                        if (ComparisonExpression.doComparison(e, arg, ComparisonType.EQUALS,
                                                              env))
                        {
                           // After a removal the next element slides into slot i, so i is stepped
                           // back to test that slot again, and size shrinks to match. For [1, 1,
                           // 2] with arg 1: slot 0 is removed, giving [1, 2]; slot 0 is retested
                           // and removed, giving [2]; slot 0 then holds 2 and stays.
                           theList.removeChild(i);
                           i--;
                           size--;
                        }
                     }

                     return theList;
                  }
               }
         );

         addFunctionDefinition("remove",
               new SingleArgMethod<BasicListExpression>(false) {
                  @Override
                  protected Expression doMethod(Environment env, BasicListExpression theList,
                                                Expression indexUnit) throws EvaluationException {
                     int index;
                     // Get an integer out of the unit.
                     try {
                        // Same integer extraction as insert; a non-integer value is reported with
                        // the formatted argument.
                        index = BuiltinFunctionSource.getIntegerValue(indexUnit);
                     } catch (NotAnIntegerException e) {
                        throw new InvalidArgumentException("Argument to remove[pos] must be an integer, value was "
                              + env.format(indexUnit), indexUnit);
                     }

                     // Throw an InvalidArgumentException for invalid index.
                     if (index < 0 || index >= theList.getChildCount()) {
                        throw new InvalidArgumentException("Argument to array.remove[pos] was out of range. " +
                              "Value was " + env.format(indexUnit) + ", size is " + theList.getChildCount() + ".",
                              indexUnit);
                     }

                     Expression result = theList.getChild(index);
                     theList.removeChild(index);
                     return result;
                  }
               }
         );


         addFunctionDefinition("remove",
               new TwoArgMethod<BasicListExpression>(false) {
                  @Override
                  protected Expression doMethod(Environment env, BasicListExpression theList,
                                                Expression indexStartUnit, Expression indexEndUnit
                                                ) throws EvaluationException {
                     int indexStart, indexEnd;
                     // Get an integer out of the unit.
                     try {
                        // Both bounds must be integers. End is exclusive, so remove[1, 3] drops
                        // elements 1 and 2.
                        indexStart = BuiltinFunctionSource.getIntegerValue(indexStartUnit);
                        indexEnd = BuiltinFunctionSource.getIntegerValue(indexEndUnit);
                     } catch (NotAnIntegerException e) {
                        throw new InvalidArgumentException("Arguments to remove[start, end] must be integers.  Values were [" +
                              env.format(indexStartUnit) + ", " + env.format(indexEndUnit) + "]", this);
                     }

                     int size = theList.getChildCount();
                     // Bounds past the end are clamped to the size before validation. A start at
                     // or beyond the end therefore removes nothing and returns 0 instead of
                     // failing.
                     if (indexStart > size) {
                        indexStart = size;
                     }

                     if (indexEnd > size) {
                        indexEnd = size;
                     }

                     // Checked after clamping, so the message shows the clamped values, not the
                     // ones the caller passed.
                     if (indexStart < 0 || indexStart > indexEnd) {
                        throw new InvalidArgumentException("Arguments to array.remove[" + indexStart + ", " + indexEnd +
                              "] are invalid.", this);
                     }

                     // sourceIndex walks the elements after the removed range, and each one is
                     // copied down to destIndex. The leftover tail is then cut off by truncate.
                     int destIndex = indexStart;
                     // Worked example, size 5, remove[1, 3]: element 3 is copied to slot 1 and
                     // element 4 to slot 2, then truncate(5 - 2) keeps 3 elements, originals 0, 3
                     // and 4. The returned count is 2.
                     for (int sourceIndex = indexEnd; sourceIndex < size; sourceIndex++) {
                        theList.setChild(destIndex, theList.getChild(sourceIndex), env);
                        destIndex++;
                     }

                     theList.truncate(size - (indexEnd - indexStart));
                     return DimensionlessUnitExpression.construct(indexEnd - indexStart);
                     
                  }
               }
         );

         addFunctionDefinition("removeLen",
               new TwoArgMethod<BasicListExpression>(false) {
                  @Override
                  protected Expression doMethod(Environment env, BasicListExpression theList,
                                                Expression indexStartUnit, Expression lengthUnit
                                                ) throws EvaluationException {
                     int indexStart, length;
                     // Get an integer out of the unit.
                     try {
                        indexStart = BuiltinFunctionSource.getIntegerValue(indexStartUnit);
                        // The second argument is a count, not an end index; it is turned into an
                        // exclusive end just below.
                        length = BuiltinFunctionSource.getIntegerValue(lengthUnit);
                     } catch (NotAnIntegerException e) {
                        throw new InvalidArgumentException("Arguments to removeLen[start, end] must be integers.  Values were [" +
                              env.format(indexStartUnit) + ", " + env.format(lengthUnit) + "]", this);
                     }

                     int size = theList.getChildCount();
                     // As in remove[start, end], a start past the end is clamped, so removeLen
                     // beyond the list removes nothing.
                     if (indexStart > size) {
                        indexStart = size;
                     }

                     // End is start + length, clamped to the size. For size 5, removeLen[3, 10]
                     // clamps the end to 5 and removes 2 elements. A negative length makes the end
                     // smaller than start and is rejected below.
                     int indexEnd = indexStart + length;
                     if (indexEnd > size) {
                        indexEnd = size;
                     }

                     if (indexStart < 0 || indexEnd < indexStart) {
                        throw new InvalidArgumentException("Argument to array.removeLen["
                              + indexStart + ", " +
                              length + "] was out of range. "
                              + "Highest allowed index is " + size,
                              this);
                     }

                     // Same shift-down-then-truncate scheme as remove[start, end]; the removed
                     // count is returned as a dimensionless number.
                     int destIndex = indexStart;
                     for (int sourceIndex = indexEnd; sourceIndex < size; sourceIndex++) {
                        theList.setChild(destIndex, theList.getChild(sourceIndex), env);
                        destIndex++;
                     }

                     theList.truncate(size - (indexEnd - indexStart));
                     return DimensionlessUnitExpression.construct(indexEnd - indexStart);
                  }
               }
         );

         addFunctionDefinition("removeRandom",
               new ZeroArgMethod<BasicListExpression>(false) {
                  @Override
                  protected Expression doMethod(Environment env, BasicListExpression theList
                                                ) throws EvaluationException {
                     int index;
                     int size = theList.getChildCount();
                     // On an empty list this prints a message and returns VOID rather than
                     // throwing, unlike pop and popFirst.
                     if (size == 0) {
                        env.outputln("Error.  Doing removeRandom from an empty list.");
                        return VoidExpression.VOID;
                     }

                     // The drawn index is passed straight to getChild and removeChild, and the
                     // removed element is returned.
                     index = BuiltinFunctionSource.randomInt(size);

                     Expression result = theList.getChild(index);
                     theList.removeChild(index);
                     return result;
                  }
               }
         );

          addFunctionDefinition("shallowCopy",
             new ZeroArgMethod<BasicListExpression>(false) {
                @Override
                protected Expression doMethod(Environment env, BasicListExpression theList
                ) throws EvaluationException {

                   // Builds a new list object through the copy constructor; it copies the constant
                   // flag and starts with no context frame.
                   return new BasicListExpression(theList);
                }
             }
          );

          addFunctionDefinition("permute",
             new ZeroArgMethod<BasicListExpression>(false) {
                @Override
                protected Expression doMethod(Environment env, BasicListExpression theList)
                throws EvaluationException {
                   // Returns a Permutation built from this list and does not reorder the list
                   // itself.
                   return new Permutation(theList);
                }
             }
          );

          addFunctionDefinition("lexicographicPermute",
             new ZeroArgMethod<BasicListExpression>(false) {
                @Override
                protected Expression doMethod(Environment env, BasicListExpression theList)
                throws EvaluationException {
                   // Same as permute, but ordered by the default ordering used for sorting.
                   return new Permutation(theList, DefaultOrderer.INSTANCE);
                }
             }
          );

          addFunctionDefinition("lexicographicPermute",
             new SingleArgMethod<BasicListExpression>(false) {
                @Override
                protected Expression doMethod(Environment env, BasicListExpression theList, Expression arg)
                      throws EvaluationException {

                   // The comparison must be a function value; it is wrapped in
                   // CalriraFunctionOrderer to drive the permutation order.
                   if (!(arg instanceof FunctionDefinition))
                      throw new InvalidArgumentException("Argument to lexicographicPermute[func] must be a function that compares two arguments.", arg);

                   return new Permutation(theList, new CalriraFunctionOrderer((FunctionDefinition) arg));
                }
             }
          );

          addFunctionDefinition("pushFirst",
             new SingleArgMethod<BasicListExpression>(false) {
                @Override
                protected Expression doMethod(Environment env, BasicListExpression theList,
                                              Expression arg) throws EvaluationException {
                   // Inserting at 0 shifts every existing element right by one; insertChild
                   // creates the Vector if needed, so this also works on an empty list.
                   theList.insertChild(0, arg);
                   return VoidExpression.VOID;
                }
             }
          );

          addFunctionDefinition("popFirst",
             new ZeroArgMethod<BasicListExpression>(false) {
                @Override
                protected Expression doMethod(Environment env, BasicListExpression theList)
                throws EvaluationException {
                   // An empty list both prints a message and throws, so callers see an error
                   // either way.
                   if (theList.getChildCount() == 0) {
                      env.outputln("Tried to pop from front of empty list.");
                      throw new InvalidArgumentException("popFirst", theList);
                   }

                   Expression e = theList.getChild(0);
                   theList.removeChild(0);
                   return e;
                }
             }
          );


          addFunctionDefinition("combinations",
             new SingleArgMethod<BasicListExpression>(false) {
                @Override
                protected Expression doMethod(Environment env, BasicListExpression theList,
                                              Expression arg) throws EvaluationException {
                   try {
                      // The size must be an integer. The Combinations object is built over this
                      // list, which itself is not changed.
                      int len = BuiltinFunctionSource.getIntegerValue(arg);
                      return new Combinations(theList, len);
                   } catch (NotAnIntegerException e) {
                      throw new InvalidArgumentException("Argument to list.combinations[x] must be a positive integer.  " +
                            "Value was " + env.format(arg), this);
                   }
                }
             }
          );


          addFunctionDefinition("subsets",
             new ZeroArgMethod<BasicListExpression>(false) {
                @Override
                protected Expression doMethod(Environment env, BasicListExpression theList)
                throws EvaluationException {
                   // The no-argument form passes true for both flags; the two-argument form lets
                   // the caller choose both.
                   return new SubsetExpression(theList, true, true, env);
                }
             }
          );

          addFunctionDefinition("subsets",
             new TwoArgMethod<BasicListExpression>(false) {
                @Override
                protected Expression doMethod(Environment env, BasicListExpression theList,
                                              Expression arg1, Expression arg2) throws EvaluationException {
                   // Both flags must already be boolean expressions; other values are not
                   // converted.
                   if ((!(arg1 instanceof BooleanExpression)) || (!(arg2 instanceof BooleanExpression)))
                      throw new InvalidArgumentException("Arguments to array.subsets[" + env.format(arg1) + "," + env.format(arg2) +
                            "] must be boolean values.", this);

                   return new SubsetExpression(theList,
                         ((BooleanExpression) arg1).getBoolean(),
                         ((BooleanExpression) arg2).getBoolean(),
                         env);
                }
             }
          );

          addFunctionDefinition("shuffle",
             new ZeroArgMethod<BasicListExpression>(false)
             {
                 @Override
                 protected Expression doMethod(Environment env, BasicListExpression theList) throws EvaluationException 
                 {
                    // Shuffles in place and returns VOID, so the result cannot be chained the way
                    // pushAll or timSort can.
                    ArrayUtils.shuffle(theList, env);
                    return VoidExpression.VOID;
                 }
             }
          );

          addFunctionDefinition("clear",
             new ZeroArgMethod<BasicListExpression>(false)
             {
                 @Override
                 protected Expression doMethod(Environment env, BasicListExpression theList) throws EvaluationException 
                 {
                    // Empties the list through clear(), which also marks it constant.
                    theList.clear();
                    return VoidExpression.VOID;
                 }
             }
          );

          addFunctionDefinition("contains",
             new SingleArgMethod<BasicListExpression>(false)
             {
                 @Override
                 protected Expression doMethod(Environment env, BasicListExpression theList, Expression arg) throws EvaluationException 
                 {
                    // The Java boolean from ArrayUtils is wrapped as a language boolean.
                    return CalriraBoolean.create(ArrayUtils.contains(theList, arg, env));
                 }
             }
          );

          addFunctionDefinition("indexOf",
             new SingleArgMethod<BasicListExpression>(false)
             {
                 @Override
                 protected Expression doMethod(Environment env, BasicListExpression theList, Expression arg) throws EvaluationException 
                 {
                    // Searches from index 0; the index found by ArrayUtils is returned as a
                    // dimensionless number.
                    return DimensionlessUnitExpression.construct(ArrayUtils.indexOf(theList, arg, 0, env));
                 }
             }
          );

          addFunctionDefinition("indexOf",
             new TwoArgMethod<BasicListExpression>(false)
             {
                 @Override
                 protected Expression doMethod(Environment env, BasicListExpression theList, Expression arg, Expression indexExpr) throws EvaluationException 
                 {
                    try {
                       // The start index must be an integer, otherwise an InvalidArgumentException
                       // names the formatted value.
                       int index = BuiltinFunctionSource.getIntegerValue(indexExpr);
                       return DimensionlessUnitExpression.construct(ArrayUtils.indexOf(theList, arg, index, env));
                    } catch (NotAnIntegerException e) {
                       throw new InvalidArgumentException("Argument 2 to list.indexOf[item, index] must be a positive integer.  " +
                             "Value was " + env.format(indexExpr), this);
                    }
                 }
             }
          );

          addFunctionDefinition("lastIndexOf",
             new SingleArgMethod<BasicListExpression>(false)
             {
                 @Override
                 protected Expression doMethod(Environment env, BasicListExpression theList, Expression arg) throws EvaluationException 
                 {
                    // The search starts at the last index, size - 1, which is -1 for an empty
                    // list.
                    return DimensionlessUnitExpression.construct(ArrayUtils.lastIndexOf(theList, arg, theList.getChildCount()-1, env));
                 }
             }
          );

          addFunctionDefinition("lastIndexOf",
             new TwoArgMethod<BasicListExpression>(false)
             {
                 @Override
                 protected Expression doMethod(Environment env, BasicListExpression theList, Expression arg, Expression indexExpr) throws EvaluationException 
                 {
                    try {
                       // Searches backward from the given index instead of from the end.
                       int index = BuiltinFunctionSource.getIntegerValue(indexExpr);
                       return DimensionlessUnitExpression.construct(ArrayUtils.lastIndexOf(theList, arg, index, env));
                    } catch (NotAnIntegerException e) {
                       throw new InvalidArgumentException("Argument 2 to list.lastIndexOf[item, index] must be a positive integer.  " +
                             "Value was " + env.format(indexExpr), this);
                    }
                 }
             }
          );

          addFunctionDefinition("transpose",
             new ZeroArgMethod<BasicListExpression>(false)
             {
                 @Override
                 protected Expression doMethod(Environment env, BasicListExpression theList) throws EvaluationException 
                 {
                    // Delegates to ArrayUtils and returns its result; the method does not write
                    // back into theList.
                    return ArrayUtils.transpose(theList, env);
                 }
             }
          );

          addFunctionDefinition("dimensions",
             new ZeroArgMethod<BasicListExpression>(false)
             {
                 @Override
                 protected Expression doMethod(Environment env, BasicListExpression theList) throws EvaluationException 
                 {
                    // The shape is computed by ArrayUtils and returned as a list.
                    return ArrayUtils.getDimensionsAsList(theList, env);
                 }
             }
          );


          addFunctionDefinition("isEmpty",
             new ZeroArgMethod<BasicListExpression>(false)
             {
                @Override
                protected Expression doMethod(Environment env, BasicListExpression theList)
                      throws EvaluationException {
                   // The result of ArrayUtils.isEmpty is wrapped as a language boolean.
                   return CalriraBoolean.create(ArrayUtils.isEmpty(theList));
                }
             }
          );

          addFunctionDefinition("peek",
             new ZeroArgMethod<BasicListExpression>(false)
             {
                @Override
                protected Expression doMethod(Environment env, BasicListExpression theList)
                      throws EvaluationException {
                   // Returns the last element through ArrayUtils without removing it, unlike pop.
                   return ArrayUtils.last(theList, env);
                }
             }
          );

          addFunctionDefinition("timSort",
             new ZeroArgMethod<BasicListExpression>(false)
             {
                @Override
                protected Expression doMethod(Environment env, BasicListExpression theList)
                throws EvaluationException {
                   // Passing two nulls makes timSort use DefaultOrderer with no conversion; the
                   // sorted list itself is returned.
                   theList.timSort(null, null, env);
                   return theList;
                }
             }
          );

          addFunctionDefinition("timSort",
             new SingleArgMethod<BasicListExpression>(false)
             {
                @Override
                protected Expression doMethod(Environment env, BasicListExpression theList,
                                              Expression arg)
                throws EvaluationException {

                   // Only a function value is accepted. It is wrapped so each comparison calls it,
                   // and the list is sorted in place and returned.
                   if (!(arg instanceof FunctionDefinition))
                      throw new InvalidArgumentException("Second argument to array.timSort must be a function.", arg);

                   CalriraFunctionOrderer comp = new CalriraFunctionOrderer((FunctionDefinition)arg);
                   theList.timSort(new CalriraComparator(comp, env), null, env);
                   return theList;
                }
             }
          );

          addFunctionDefinition("timSort",
             new TwoArgMethod<BasicListExpression>(false)
             {
                @Override
                protected Expression doMethod(Environment env, BasicListExpression theList,
                                              Expression compareFunction, Expression convertBeforeFunction)
                throws EvaluationException {

                   if (!(compareFunction instanceof FunctionDefinition))
                      throw new InvalidArgumentException("Second argument to array.timSort must be a function.", compareFunction);

                   // The converter is given to the comparator here, because timSort does not use
                   // its own convertBeforeArg once a comparator is supplied.
                   CalriraFunctionOrderer orderer = new CalriraFunctionOrderer((FunctionDefinition) compareFunction);

                   theList.timSort(new CalriraComparator(orderer, env, convertBeforeFunction), convertBeforeFunction, env);
                   return theList;
                }
             }
          );
      }
   }

}
