package calrira.expr;

import calrira.errors.ConformanceException;
import calrira.function.BasicFunctionSource;
import calrira.function.FunctionSource;
import calrira.function.SingleArgMethod;
import calrira.function.TwoArgMethod;
import calrira.function.ZeroArgMethod;
import calrira.numeric.NumericException;
import calrira.object.EmptyObjectContextFrame;
import calrira.object.CalriraObject;
import calrira.symbolic.MatchingContext;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A DictionaryExpression implemented by a Hashtable.
 */

public class BasicDictionaryExpression extends TerminalExpression
  implements DictionaryExpression, EnumeratingExpression, CalriraObject,
             DeepCopyable, HashingExpression {

  /**
   * One shared function table serves every dictionary; each method receives the target dictionary
   * as an argument, so the table holds no per-dictionary state.
   */
  private static final BasicDictionaryFunctionSource methods =
    new BasicDictionaryFunctionSource();
  /**
   * Hashtable rejects null keys and null values, so every entry has a non-null value.
   */
  private Hashtable<HashingExpression, Expression> hash;
  /**
   * Stays null until getContextFrame first asks for it.
   */
  private EmptyObjectContextFrame contextFrame;

  public BasicDictionaryExpression() {
    hash = new Hashtable<HashingExpression, Expression>(5);
    contextFrame = null;
  }

  /** Copy to the given depth; a depth of 0 makes a shallow copy. */
  public BasicDictionaryExpression(BasicDictionaryExpression source,
                                   int depth) {
    // A copy never shares the source's context frame; it builds its own on demand.
    contextFrame = null;

    // Hashtable.clone copies only the table, so keys and values remain shared with the source.
    if (depth == 0) {
      // A shallow copy is easy!
      hash = (Hashtable<HashingExpression, Expression>) source.hash.clone();
    } else {
      // Perform the deep copy
      hash = new Hashtable<HashingExpression, Expression>(source.hash.size());

      // The new table is filled by walking the source's keys, so the source must not change during
      // the copy.
      Enumeration<HashingExpression> keys = source.hash.keys();

      // A negative depth is never decremented and so copies without limit. A depth of 1 builds a
      // new table whose DeepCopyable entries are then copied with depth 0, which makes them
      // shallow copies.
      if (depth >= 0)
        --depth;

      while (keys.hasMoreElements()) {
        Expression origKey = keys.nextElement();
        // The value is fetched with the original key before that key is replaced by its copy.
        Expression origValue = source.hash.get(origKey);

        // Values that are not DeepCopyable are shared between the two dictionaries.
        if (origValue instanceof DeepCopyable) {
          origValue = ((DeepCopyable) origValue).deepCopy(depth);
        }

        if (origKey instanceof DeepCopyable) {
          // The copied key must still be a HashingExpression, or this cast fails.
          origKey = (HashingExpression)((DeepCopyable) origKey).deepCopy(depth);
        }

        hash.put((HashingExpression) origKey, origValue);
      }
    }
  }

  /** Return the item associated with this key. */

  public Expression get(HashingExpression key, Environment env)
  {
    // Returns null when the key is absent.
    return hash.get(key);
  }

  /** Specify that this key corresponds to this value. */

  public void put(HashingExpression key, Expression value, Environment env)
  {
    // Replaces any earlier value for an equal key.
    hash.put(key, value);
  }

  /** Is there a value associated with the key? */

  public boolean containsKey(HashingExpression key, Environment env)
  {
    return hash.containsKey(key);
  }


  /**  Retrieve an EnumeratingExpression that enumerates the keys to this
    *  dictionary in no particular order.
    *  The keys are HashingExpressions.
    */

  public EnumeratingExpression<HashingExpression> keys(Environment env) {
    return new EnumerationWrapper<HashingExpression, HashingExpression>(hash.keys(),
                                        HashingExpressionFactory.INSTANCE);
  }

  /** Return the number of items in the dictionary. */

  public int getSize(Environment env)
  {
    return hash.size();
  }

  /*-------------------------------------------------------------------*/
  /**--  Methods required to implement Expression interface.  --**/
  /*-------------------------------------------------------------------*/

  public Expression evaluate(Environment env) throws EvaluationException {
    // A dictionary evaluates to itself, the same mutable instance, not a copy.
    return this;
  }

  /**
   * Never constant, because the contents can change in place.
   */
  public boolean isConstant() {
    return false;
  }

  // Iterate across the Dictionary

  public CalriraEnumeration getEnumeration(Environment env)
    throws EvaluationException {

    return new DictEnumerator();
  }

  public FunctionSource getFunctionSource(Environment env) {
    return methods;
  }

  public ContextFrame getContextFrame(Environment env) {
    if (contextFrame == null)
      contextFrame = new EmptyObjectContextFrame(this);

    return contextFrame;
  }

  /** Make a deep copy of this expression. */
  public Expression deepCopy(int depth)
  {
    return new BasicDictionaryExpression(this, depth);
  }


  public boolean isA(String type) {
    return type.equals("dict");
  }


  /**
   * The matching context and exactMatchRequired are ignored. Any DictionaryExpression can match,
   * not just this class.
   */
  public boolean structureEquals(Expression o, MatchingContext context,
                                 Environment env, boolean exactMatchRequired) {

    if (o instanceof DictionaryExpression) {
      return DictUtils.equals(this, (DictionaryExpression) o, env);
    } else {
      return false;
    }
  }

  /** Retrieve the text type of this expression. */
  public String getExpressionType() {
    return "dict";
  }

  /** Return a hashcode for this object. This is the hashcode of the
   *  backing hash table.
   */
  public int hashCode() {
    // Depends on the contents, so it changes whenever the dictionary is mutated. A dictionary
    // mutated while used as a key elsewhere can no longer be found there.
    return hash.hashCode();
  }

  /** Check for expression equality.  The hash table of this dictionary is
   *  compared for equality to the hash table of the other dictionary.
   */
  public boolean equals(Object o) {
    // Stricter than structureEquals: only another BasicDictionaryExpression can be equal.
    if (o instanceof BasicDictionaryExpression) {
      return hash.equals(((BasicDictionaryExpression) o).hash);
    } else {
      return false;
    }
  }


  /**  Marker method indicating that hashCode() and equals() are overridden.
   */
  public void iHaveOverriddenHashCodeAndEqualsDummyMethod() {
  }

  /**--------------------------------------------------------------*/
  /**--  An internal FunctionSource for this BasicDictionaryExpression. --**/
  /**--------------------------------------------------------------*/

  private static class BasicDictionaryFunctionSource extends
    BasicFunctionSource {

    BasicDictionaryFunctionSource() {
      super("BasicDictionaryExpression");

      // Remove all entries from the dictionary
      addFunctionDefinition("clear",
                      new ZeroArgMethod<BasicDictionaryExpression>(false) {

          protected Expression doMethod(Environment env,
                              BasicDictionaryExpression dict) {

            // Empties this dictionary in place and returns the same instance.
            dict.hash.clear();
            return dict;
          }
      });

      // Check if this dictionary contains a certain key.

      addFunctionDefinition("containsKey",
                      new SingleArgMethod<BasicDictionaryExpression>(false) {

          protected Expression doMethod(Environment env,
                                 BasicDictionaryExpression dict,
                                 Expression arg) throws InvalidArgumentException {
            // Make sure we can construct the key.

            if (! (arg instanceof HashingExpression)) {
              // A non-hashable argument is an error rather than a false result.
              throw new InvalidArgumentException("containsKey: Dictionary " +
                "can never contain value " + env.format(arg) +
                 " because it's not a hashable expression.", arg);
            }

            return CalriraBoolean.create(dict.containsKey((HashingExpression) arg, env));
          }
      });

      // Return the inverted dictionary.

      addFunctionDefinition("invert",
                      new ZeroArgMethod<BasicDictionaryExpression>(false) {

          protected DictionaryExpression doMethod(Environment env,
                                         BasicDictionaryExpression dict)
            throws EvaluationException {

            return DictUtils.invert(dict, env);
          }
      });

      // Remove a specified key from the dictionary.

      addFunctionDefinition("remove",
                      new SingleArgMethod<BasicDictionaryExpression>(false) {

          protected Expression doMethod(Environment env,
                                 BasicDictionaryExpression dict,
                                 Expression arg) throws InvalidArgumentException {

            // Make sure we can use the key.

            if (! (arg instanceof HashingExpression)) {
              throw new InvalidArgumentException("remove: Dictionary " +
                "can never contain value " + env.format(arg) +
                 " because it's not a hashable expression.", arg);
            }

            // Returns the removed value, or undef when the key was absent.
            Expression n = dict.hash.remove(arg);

            if (n == null)
              n = UndefExpression.UNDEF;

            return n;
          }
      });

      // Increment by a Unit
      addFunctionDefinition("increment",
                      new TwoArgMethod<BasicDictionaryExpression>(false) {

          protected Expression doMethod(Environment env,
                                 BasicDictionaryExpression dict,
                                 Expression key,
                                 Expression value)
            throws InvalidArgumentException, EvaluationException {

            // Make sure we can use the key.

            if (! (key instanceof HashingExpression)) {
              // The error carries this method object rather than the bad key.
              throw new InvalidArgumentException("increment: Dictionary can " +
                "never contain key " + env.format(key) +
                " because it's not a hashable expression.", this);
            }

            // Make sure that 'value' is a unit.

            if (! (value instanceof UnitExpression)) {
              throw new InvalidArgumentException( 
                "dict.increment:  Increment must be a unit.  Value was " +
                env.format(value) + ".", this);
            }

            try {
              // Checked unit and numeric failures are rethrown as evaluation exceptions, keeping
              // the original cause.
              return DictUtils.increment(dict, (HashingExpression) key,
                                         (UnitExpression) value, env);
            } catch (ConformanceException e) {
              throw new EvaluationConformanceException("dict.increment:  " +
                        "Conformance Exception:", e, this, env);
            } catch (NumericException e) {
              throw new EvaluationNumericException(
                "dict.increment:  NumericException: " + e, this);
            }
          }
      });


      // Add this value to a list for this key.
      addFunctionDefinition("addToList",
                      new TwoArgMethod<BasicDictionaryExpression>(false) {

          protected Expression doMethod(Environment env,
                                 BasicDictionaryExpression dict,
                                 Expression key,
                                 Expression value)
            throws InvalidArgumentException, EvaluationException {

            // Make sure we can use the key.

            if (! (key instanceof HashingExpression)) {
              throw new InvalidArgumentException("addToList: Dictionary " +
                 "can never contain key " + env.format(key) +
                 " because it's not a hashable expression.", this);
            }

            return DictUtils.addToList(dict, (HashingExpression) key,
                                       value, env);
          }
      });


      // Add this value to a set for this key.
      addFunctionDefinition("addToSet",
                      new TwoArgMethod<BasicDictionaryExpression>(false) {

          protected Expression doMethod(Environment env,
                                 BasicDictionaryExpression dict,
                                 Expression key,
                                 Expression value)
            throws InvalidArgumentException, EvaluationException {

            // Make sure we can use the key.

            if (! (key instanceof HashingExpression)) {
              throw new InvalidArgumentException("addToSet: Dictionary " +
                 "can never contain key " + env.format(key) +
                 " because it's not a hashable expression.", this);
            }

            // A value must be hashable to be a member of a set.
            if (! (value instanceof HashingExpression)) {
              throw new InvalidArgumentException("addToSet: Value " +
                env.format(value) + 
                " cannot be added to a set because it's not a hashable " +
                "expression.", this);
            }

            return DictUtils.addToSet(dict, (HashingExpression) key,
                                       (HashingExpression) value, env);
          }
      });


     // Retrieve all keys to this dictionary.

     addFunctionDefinition("keys",
                     new ZeroArgMethod<BasicDictionaryExpression>(false) {

          protected EnumeratingExpression<HashingExpression> doMethod(Environment env,
                                                 BasicDictionaryExpression dict)
              throws EvaluationException {
            return DictUtils.keys(dict, env);
          }
     });


     // Retrieve all values from this dictionary.

     addFunctionDefinition("values",
                     new ZeroArgMethod<BasicDictionaryExpression>(false) {

          protected EnumeratingExpression<Expression> doMethod(Environment env,
                                   BasicDictionaryExpression dict)
            throws EvaluationException {

            return DictUtils.values(dict, env);
          }
     });
    }
  }

  /**-----------------------------------------------------------*/
  /**--  Nested class for enumerating this dictionary expression  --*/
  /**-----------------------------------------------------------*/

  private class DictEnumerator implements CalriraEnumeration {
    /**
     * Each step yields a two-element list of key and value; null marks the end.
     */
    private Enumeration<HashingExpression> keyEnum;

    public DictEnumerator() {
      keyEnum = hash.keys();
    }

    public Expression getNext(Environment env) throws EvaluationException {
      Expression n;

      if (keyEnum.hasMoreElements()) {
        BasicListExpression list;

        HashingExpression key = keyEnum.nextElement();

        list = new BasicListExpression(2);
        list.appendChild(key);
        // The value is looked up when each step is taken, so it reflects the table at that moment.
        list.appendChild(hash.get(key));
        n = list;
      } else {
        n = null;
      }

      return n;
    }

    public void dispose() {
      // getNext must not be called after dispose.
      keyEnum = null;
    }
  }
}
