/*
 * Builds, compares and changes SetExpressions by walking one collection's enumeration and calling
 * contains, put or remove on another set for each element. union, difference, intersection and
 * symmetricDifference return new BasicSetExpressions, while putAll and removeValues change the set
 * passed first. Each enumeration that is obtained is disposed in a finally block, even on early
 * return, and a null from getValues or getEnumeration is handled as an empty set. putAll throws on
 * an element that is not a HashingExpression, the makeSet methods report and skip such elements,
 * and the remaining methods cast elements directly.
 */
package calrira.expr;

/** Transformation, mutation, and inspection of sets. */
public class SetUtils
{
   public static SetExpression union(SetExpression coll1, SetExpression coll2,
                                     Environment env)
      throws EvaluationException
   {
      // Both inputs are copied into a new set, and put ignores items already present, so an
      // element in both sets appears once.
      SetExpression res = new BasicSetExpression();
      addValues(res, coll1, env);
      addValues(res, coll2, env);
      return res;
   }

   /**
    * Puts every element of any enumerating expression into destination and stops with
    * InvalidArgumentException at the first element that is not a HashingExpression; elements put
    * before that stay in destination.
    */
   public static void putAll(SetExpression destination, EnumeratingExpression source, Environment env) throws EvaluationException
   {
      CalriraEnumeration en = source.getEnumeration(env);

      if (en == null)
         return;

      try
      {
         Expression elem = en.getNext(env);

         while (elem != null)
         {
            if (! (elem instanceof HashingExpression))
               throw new InvalidArgumentException("SetUtils.putAll: argument " + env.format(elem) + " is not a hashing expression and cannot yet be put into a set.", elem);

            HashingExpression elem2 = (HashingExpression) elem;
            destination.put(elem2);
            elem = en.getNext(env);
         }
      }
      finally
      {
         en.dispose();
      }
   }

   /** Adds all the elements of coll2 to coll1. */
   private static void addValues(SetExpression coll1, SetExpression coll2,
                                 Environment env)
      throws EvaluationException
   {
      EnumeratingExpression list2 = coll2.getValues();
      if (list2 == null)
         return;

      CalriraEnumeration en = list2.getEnumeration(env);
      if (en == null)
         return;

      try
      {
         Expression elem = en.getNext(env);

         while (elem != null)
         {
            // The cast relies on set elements being HashingExpressions, which is what put accepts.
            HashingExpression elem2 = (HashingExpression) elem;
            coll1.put(elem2);
            elem = en.getNext(env);
         }
      }
      finally
      {
         en.dispose();
      }
   }

   /** Removes all the elements of coll2 from coll1. */
   public static void removeValues(SetExpression coll1, SetExpression coll2,
                                   Environment env)
      throws EvaluationException
   {
      EnumeratingExpression list2 = coll2.getValues();
      if (list2 == null)
         return;

      CalriraEnumeration en = list2.getEnumeration(env);
      if (en == null)
         return;

      try
      {
         Expression elem = en.getNext(env);

         while (elem != null)
         {
            HashingExpression elem2 = (HashingExpression) elem;
            // remove ignores elements coll1 doesn't hold, so coll2 may contain extra items.
            coll1.remove(elem2);
            elem = en.getNext(env);
         }
      }
      finally
      {
         en.dispose();
      }
   }

   /** Starts out with all the elements in coll1 and removes all those in
    *  coll2.
    */
   public static SetExpression difference(SetExpression coll1,
                                          SetExpression coll2, Environment env)
      throws EvaluationException
   {
      // Fills the result from coll1's elements, keeping each one that coll2 doesn't contain;
      // neither input changes.
      SetExpression res = new BasicSetExpression();
      EnumeratingExpression values1 = coll1.getValues();
      if (values1 == null)
         return res;

      CalriraEnumeration en = values1.getEnumeration(env);
      if (en == null)
         return res;

      try
      {
         HashingExpression elem = (HashingExpression) en.getNext(env);

         while (elem != null)
         {
            if (! coll2.contains(elem) )
               res.put(elem);

            elem = (HashingExpression) en.getNext(env);
         }
      }
      finally
      {
         en.dispose();
      }
      return res;
   }


   /** Makes the set of all items that are common between coll1 and coll2. */
   public static SetExpression intersection(SetExpression coll1,
                                            SetExpression coll2, Environment env)
      throws EvaluationException
   {
      SetExpression res = new BasicSetExpression();

      SetExpression bigger;
      SetExpression smaller;

      // Enumerating the smaller set and probing the larger one bounds the loop by the smaller
      // size. Example: sizes 3 and 10 cost 3 contains calls. When the sizes are equal, coll1 is
      // enumerated.
      if (coll1.getSize() > coll2.getSize())
      {
         bigger = coll1;
         smaller = coll2;
      } else
      {
         bigger = coll2;
         smaller = coll1;
      }

      EnumeratingExpression list2 = smaller.getValues();
      if (list2 == null)
         return res;

      CalriraEnumeration en = list2.getEnumeration(env);
      if (en == null)
         return res;

      try
      {
         HashingExpression elem = (HashingExpression) en.getNext(env);

         while (elem != null)
         {
            if (bigger.contains(elem))
               res.put(elem);

            elem = (HashingExpression) en.getNext(env);
         }
      }
      finally
      {
         en.dispose();
      }
      return res;
   }

   /** Makes the symmetric difference of coll1 and coll2. */
   public static SetExpression symmetricDifference(SetExpression coll1,
                                          SetExpression coll2, Environment env)
      throws EvaluationException
   {
      // The elements only in coll1 and the elements only in coll2 share nothing, so union simply
      // combines the two differences.
      SetExpression diff1 = difference(coll1, coll2, env);
      SetExpression diff2 = difference(coll2, coll1, env);

      return union(diff1, diff2, env);
   }

   /** Check for two collections having at least one element in common. */
   public static boolean setsIntersect(SetExpression coll1,
                                       SetExpression coll2, Environment env)
      throws EvaluationException
   {
      // An empty set shares no element with anything, so no enumeration is needed.
      if (coll1.getSize() == 0)
         return false;

      if (coll2.getSize() == 0)
         return false;

      SetExpression bigger;
      SetExpression smaller;

      if (coll1.getSize() > coll2.getSize())
      {
         bigger = coll1;
         smaller = coll2;
      } else
      {
         bigger = coll2;
         smaller = coll1;
      }

      EnumeratingExpression list2 = smaller.getValues();
      if (list2 == null)
         return false;

      CalriraEnumeration en = list2.getEnumeration(env);
      if (en == null)
         return false;

      try
      {
         HashingExpression elem = null;
         // Returning true from inside the loop still runs the finally block, so the enumeration is
         // disposed.
         while ((elem = (HashingExpression) en.getNext(env)) != null)
         {
            if (bigger.contains(elem))
               return true;
         }
      }
      finally
      {
         en.dispose();
      }

      return false;
   }

   /** Returns true if all elements of subcollection are in superCollection. */
   public static boolean isSubset(SetExpression subCollection,
                                  SetExpression superCollection,
                                  boolean properSubset, Environment env)
      throws EvaluationException
   {
      if (properSubset)
      {
         // A proper subset must be strictly smaller. Example: sizes 3 and 3 return false at once.
         // If the size test passes and every element is found, superCollection holds at least one
         // element more.
         if (subCollection.getSize() >= superCollection.getSize())
            return false;

         if (subCollection.getSize() > superCollection.getSize())
            return false;
      }

      EnumeratingExpression valueList = subCollection.getValues();
      // An empty subset, or one without values, counts as a subset of any set.
      if (valueList == null)
         return true;

      CalriraEnumeration en = valueList.getEnumeration(env);
      if (en == null)
         return true;

      try
      {
         Expression elem = en.getNext(env);

         while (elem != null)
         {
            HashingExpression he = (HashingExpression) elem;
            // Stops at the first element that superCollection lacks.
            if (!superCollection.contains(he))
               return false;

            elem = en.getNext(env);
         }
      }
      finally
      {
         en.dispose();
      }

      return true;
   }

   public static SetExpression toSet(Expression o, Environment env)
      throws EvaluationException, InvalidArgumentException
   {
      // An existing set is returned as the same object, not copied, so later changes to the result
      // also change the argument.
      if (o instanceof SetExpression)
         return (SetExpression) o;

      // Lists are tested before general enumerations, so they are read by index through
      // makeSetFromList.
      if (o instanceof ListExpression)
         return makeSetFromList((ListExpression) o, env);

      if (o instanceof EnumeratingExpression)
         return makeSetFromEnum((EnumeratingExpression) o, env);

      // A single hashing value becomes a one-element set.
      if (o instanceof HashingExpression)
      {
         SetExpression set = new BasicSetExpression();
         set.put((HashingExpression) o);
         return set;
      }

      // Any other expression is rejected, and its type appears in the message.
      throw new InvalidArgumentException("Cannot yet convert expression of type " +
         o.getExpressionType() + " to set.", o);
   }

   /** Constructs a set from an arbitrary ListExpression.  Elements that are
    *  not HashingExpressions are reported and skipped.
    */
   public static SetExpression makeSetFromList(ListExpression list, Environment env)
   {
      SetExpression res = new BasicSetExpression();

      int numItems = list.getChildCount();

      try
      {
         for (int i = 0; i < numItems; i++)
         {
            Expression elem = list.getChild(i);
            if (elem instanceof HashingExpression)
            {
               res.put((HashingExpression) elem);
            } else
            {
               // A non-hashing element is reported through the environment's output and left out,
               // and later elements are still added.
               env.outputln("SetUtils.makeSetFromList: Cannot insert " + env.format(elem) + " (" + elem.getExpressionType() + ") into a set, as it's not a HashingExpression.");
            }
         }
      }
      catch (InvalidChildException ice)
      {
         // On an index error the partial set is dropped and null is returned, so toSet can also
         // return null.
         env.outputln("SetUtils.makeSet got InvalidChildException:\n " + ice);
         return null;
      }

      return res;
   }

   /** Constructs a set from an arbitrary EnumeratingExpression.  Elements
    *  that are not HashingExpressions are reported and skipped.
    */
   public static SetExpression makeSetFromEnum(EnumeratingExpression list, Environment env) throws EvaluationException
   {
      SetExpression res = new BasicSetExpression();
      CalriraEnumeration en = null;

      try
      {
         // en stays null until this call returns, which is why the finally block checks it before
         // disposing.
         en = list.getEnumeration(env);

         // If no enumeration, just return empty set.
         if (en == null)
            return res;

         Expression elem = en.getNext(env);
   
         while (elem != null)
         {
            if (elem instanceof HashingExpression)
            {
               res.put((HashingExpression) elem);
            } else
            {
               env.outputln("SetUtils.makeSetFromEnum: Cannot insert " + env.format(elem) + " (" + elem.getExpressionType() + ") into a set, as it's not a HashingExpression.");
            }

            elem = en.getNext(env);
         }
      }
      finally
      {
         if (en != null)
            en.dispose();
      }

      return res;
   }

   /** Returns true if both sets contain the same elements. */
   public static boolean areEqual(SetExpression set1, SetExpression set2) throws EvaluationException
   {
      // A set is equal to itself without enumerating.
      if (set1 == set2)
         return true;

      int size = set1.getSize();

      // Sets of different sizes can't be equal. With equal sizes and no duplicates, finding every
      // element of set1 in set2 proves equality, so only one direction is checked.
      if (size != set2.getSize())
         return false;

      // Since they are the same size...
      if (size == 0)
         return true;

      EnumeratingExpression val = set1.getValues();
      if (val == null)
         return true;

      // This method has no environment, so null is passed to getEnumeration and to each getNext
      // call.
      CalriraEnumeration en = val.getEnumeration(null);
      if (en == null)
         return true;

      try
      {
         Expression elem = en.getNext(null);
         while (elem != null)
         {
            if (! set2.contains( (HashingExpression) elem) )
               return false;

            elem = en.getNext(null);
         }
      }
      finally
      {
         en.dispose();
      }

      return true;
   }
}
