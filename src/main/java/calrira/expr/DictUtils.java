package calrira.expr;

import calrira.errors.ConformanceException;
import calrira.numeric.NumericException;
import calrira.symbolic.BasicMatchingContext;
import calrira.units.Unit;
import calrira.units.UnitMath;

/**
 * Static helpers that build, invert, compare and update dictionaries through the
 * DictionaryExpression interface.
 */
public class DictUtils {
   /**
    * Constructs and returns a new dictionary given a list of (key, value) 
    * pairs.  Note that should a key be repeated with multiple values, the
    * LAST value for that key will be used.
    * @param keyList a 2-element list of pairs, potentially arrays or lists,
    *  all of which have HashingExpressions as their first (key) components.
    * @param env The environment in which to perform computations.
    */
   public static DictionaryExpression makeDict(Expression keyList,
                                               Environment env) 
      throws EvaluationException
   {
      // following throws an exception if not an array or list...
      ListExpression list = ArrayUtils.toArray(keyList, env);
      BasicDictionaryExpression dict = new BasicDictionaryExpression();
      
      // Sub-lists that do not have exactly two elements are reported through env.outputln and
      // skipped, so one bad entry does not stop the build.
      int len = list.getChildCount();
      for (int i = 0; i < len; i++) {
         Expression child = list.getChild(i);
         if (child.getChildCount() != 2) {
            env.outputln("DictUtils.makeDict:  Got an invalid sub-list: " +
                         env.format(child));
         } else {
            Expression key = child.getChild(0);
            // Keys that are not HashingExpressions are dropped without any message.
            if (key instanceof HashingExpression) { 
               // overwrite old child -- last one found takes
               // precedence
               dict.put((HashingExpression) key, child.getChild(1), env);
            }
        }
      } // for
      return dict;
   }

   /**
    * Constructs and returns a new dictionary given a list of keys and a
    * list of values.  Note that should a key be repeated with multiple
    * values, the LAST value for that key will be used.
    * @param keyList a list of keys.
    * @param vList a list of corresponding values.  If this list is 
    *  shorter than the keyList, only the first x keys will be used
    *  (where x is the length of this list).  If greater, then only
    *  the first y values will be used (where y is the length of keyList).
    * @param env The environment in which to perform computations.
    */
   public static DictionaryExpression makeDict(Expression keyList,
                                               Expression vList,
                                               Environment env) 
      throws EvaluationException
   {
      // following throws an exception if not an array or list...
      ListExpression kList = ArrayUtils.toArray(keyList, env);
      ListExpression vList2 = ArrayUtils.toArray(vList, env);

      BasicDictionaryExpression dict = new BasicDictionaryExpression();
      
      // Extra keys or extra values are ignored. For example, 3 keys and 2 values give at most 2
      // entries.
      int len = Math.min(kList.getChildCount(), vList2.getChildCount());
      for (int i = 0; i < len; i++) {
         Expression key = kList.getChild(i);
         if (key instanceof HashingExpression) { 
            // overwrite old child -- last one found takes
            // precedence
            dict.put((HashingExpression) key, vList2.getChild(i), env);
         }
      } // for
      return dict;
   }


   /**
    * Given a dictionary of (key, value) pairs, this constructs an inverted
    * (value, key) dictionary.  Note that the dictionary must be 
    * invertible, i.e. keys and values must be 1:1 and onto.
    * If it is not, a warning message will be displayed.
    * @param dict The dictionary to invert
    */
   public static DictionaryExpression invert(DictionaryExpression dict,
                                             Environment env)
      throws EvaluationException
   {
      BasicDictionaryExpression inverted = new BasicDictionaryExpression();
      EnumeratingExpression<HashingExpression> keys = dict.keys(env);
      // A dictionary with no key enumeration inverts to an empty dictionary.
      if (keys != null) {
         CalriraEnumeration<HashingExpression> e = null;
         try {
            e = keys.getEnumeration(env);
            if (e != null) {
               HashingExpression key;
               while ((key = e.getNext(env)) != null) {
                  Expression v = dict.get(key, env);
                  // A value that cannot act as a key is reported and skipped, and inversion goes
                  // on with the remaining pairs.
                  if (!(v instanceof HashingExpression)) {
                     env.outputln("Error when inverting dictionary.  " +
                                  "In key-pair value [" +
                                  env.format(key) + ", " + env.format(v) + "], " +
                                  "the value is not a HashingExpression.");
                  } else {
                     HashingExpression value = (HashingExpression) v;
                     // When a value repeats, the first key met in enumeration order is kept. This
                     // is the opposite of makeDict, where the last entry wins.
                     if (inverted.containsKey(value, env)) {
                        env.outputln("Warning when inverting dictionary:  " +
                                     "In key-pair value [" +
                                     env.format(key) + "," + env.format(v) + "], " +
                                     "the value exists multiple times.  " +
                                     "(Previously with key " + 
                                     env.format(inverted.get(value, env)) + 
                                     ".)  " +
                                     "Entries will be lost.");
                     } else {
                        inverted.put(value, key, env);
                     }
                  } // else
               } // while
            } // if
         } finally {
            // The enumeration is disposed even when get, put or getNext throws.
            if (e != null)
               e.dispose();
         }
      } // if
      return inverted;
   }


   /**
    * Tests two dictionaries for equality.  Returns true if and only if they
    * contains the same keys mapping to the same values, as determined with
    * Expression.structureEquals().
    */
   public static boolean equals(DictionaryExpression dict1,
                                DictionaryExpression dict2,
                                Environment env)
   {
      if (dict1 == dict2) 
         return true;
      // With equal sizes, finding every dict1 key in dict2 with an equal value is enough, so dict2
      // is never enumerated.
      if (dict1.getSize(env) != dict2.getSize(env))
         return false;
      
      EnumeratingExpression<HashingExpression> keys = dict1.keys(env);

      // A dictionary without keys is treated as empty.
      if (keys == null)
         return dict2.getSize(env) == 0;
      
      CalriraEnumeration<HashingExpression> e = null;
      try {
         e = keys.getEnumeration(env);

         if (e == null)
            return (dict2.getSize(env) == 0);
         
         HashingExpression key;
         // The same context is passed to every value comparison rather than a fresh one per key.
         BasicMatchingContext context = new BasicMatchingContext();
         
         while ((key = e.getNext(env)) != null) {
            Expression v1 = dict1.get(key, env);
            // A key that is enumerated but has no value makes the dictionaries unequal.
            if (v1 == null)
               return false;
            Expression v2 = dict2.get(key, env);
            if (v2 == null)
               return false;
            if (!v1.structureEquals(v2, context, env, false)) {
               return false;
            }
         } // while

      } catch (EvaluationException ex) {   // keys or e.getNext could have thrown
         // Any EvaluationException during enumeration makes the result false instead of
         // propagating; the finally block still disposes the enumeration.
         return false;              // treat as error, return false
      }
      finally {
         if (e != null)
            e.dispose();
      }
      
      return true;
   }

   /**
    * This increments the value (which should be a UnitExpression)
    * associated with the given key in the given dictionary by amount.
    * The added amount and the old amount unit must be addable and conformal.
    * Its new value will be oldValue + increment.  If the key does
    * not exist, its value will be set to increment.
    * @returns the new amount associated with the key.
    * @throws InvalidArgumentException if the current value in the
    *  dictionary is not a UnitExpression
    */
   public static UnitExpression increment(DictionaryExpression dict,
                                          HashingExpression key,
                                          UnitExpression amount,
                                          Environment env)
      throws InvalidArgumentException,
             ConformanceException,
             NumericException
   {
      Expression old = dict.get(key, env);
      if (old == null) {
         // The amount object itself is stored, and its unit is not checked against anything.
         dict.put(key, amount, env);
         return amount;
      } else {
         if (old instanceof UnitExpression) {
            UnitExpression uOld = (UnitExpression) old;
            
            // Throws ConformanceException for non-conformal units before anything is stored, so
            // the dictionary keeps its old value.
            Unit newUnit = UnitMath.add(uOld.getUnit(), amount.getUnit());

            UnitExpression newUnitExpr = BasicUnitExpression.construct(newUnit);

            // The old expression is replaced, not modified.
            dict.put(key, newUnitExpr, env);
            return newUnitExpr;
         } else {
            throw new InvalidArgumentException("DictUtils.increment:  Could not add " + 
                                               env.format(amount) +
                                               " to existing " + 
                                               env.format(old), dict);
         }
      }
   }


   /**
    * Adds a value to a list associated with a key.  If a value for that
    * key does not currently exist, a list will be created and added there.
    * If the key exists and is a list, the 'value' will be appended to that
    * list.
    * If the key exists and is not a list, an 
    * InvalidArgumentException will be thrown.
    * @param key Some key in the dictionary
    * @param value Any expression, to be stored in a list at that key
    * @return The list
    */
   public static ListExpression addToList(DictionaryExpression dict,
                                          HashingExpression key,
                                          Expression value,
                                          Environment env)
      throws CannotAssignException, InvalidArgumentException
   {
      ListExpression list;
      Expression old = dict.get(key, env);
      if (old == null) {
         // A new one-element list is filled first and then stored under the key.
         BasicListExpression newList = new BasicListExpression(1);
         list = newList;
         newList.appendChild(value);
         dict.put(key, list, env);
         return list;
      } else if (old instanceof ListExpression) {
            list = (ListExpression) old;
         // Setting the child at index getChildCount() appends to the stored list in place, so the
         // caller and the dictionary share the same list.
         list.setChild(list.getChildCount(), value, env);
         return list;
      } else {
         throw new InvalidArgumentException("DictUtils.addToList:  Entry " +
                                            "in dictionary for " + 
                                            env.format(key) + 
                                            " was not a list.", dict);
      }
   }


   /**
    * Adds a value to a set associated with a key.  If a value for that
    * key does not currently exist, a set will be created and added there.
    * If the key exists and is a set, the 'value' will be added to that set.
    * If the key exists and is not a set, an 
    * InvalidArgumentException will be thrown.
    * @param key Some key in the dictionary
    * @param value Any expression, to be stored in a set at that key
    * @return The set
    */
   public static SetExpression addToSet(DictionaryExpression dict,
                                        HashingExpression key,
                                        HashingExpression value,
                                        Environment env)
      throws CannotAssignException, InvalidArgumentException
   {
      SetExpression set;
      Expression old = dict.get(key, env);
      if (old == null) {
         BasicSetExpression<HashingExpression> newSet = new BasicSetExpression<HashingExpression>();
         set = newSet;
         newSet.put(value);
         dict.put(key, set, env);
         return set;
      } else if (old instanceof SetExpression) {
            set = (SetExpression) old;
         // The existing set is modified in place and returned, so the dictionary sees the change.
         set.put(value);
         return set;
      } else {
         throw new InvalidArgumentException("DictUtils.addToSet:  Entry " +
                                            "in dictionary for " + 
                                            env.format(key) + 
                                            " was not a set.", dict);
      }
   }

   /**
    * Returns an enumeration of all of the valid keys in the dictionary
    */
   public static EnumeratingExpression<HashingExpression> keys(DictionaryExpression dict,
                                                               Environment env) 
   {
      return dict.keys(env);
   }


   /**
    * Returns an enumeration of all of the valid values in the dictionary
    */
   public static EnumeratingExpression<Expression> values(DictionaryExpression dict,
                                                          Environment env) 
      throws EvaluationException
   {
      // Each value is got by looking up a key in dict through DictionaryValueFactory, in key
      // enumeration order.
      return new EnumerationTransformer<HashingExpression, Expression>
         (dict.keys(env).getEnumeration(env), new DictionaryValueFactory<HashingExpression, Expression>(dict));
   }

}
