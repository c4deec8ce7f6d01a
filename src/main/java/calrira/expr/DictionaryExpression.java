package calrira.expr;

/**
 * Definition of a Dictionary (or Map)
 */
public interface DictionaryExpression extends EnumeratingExpression {
   /**
    * DictUtils relies on put replacing an existing value for a key, and on get returning null for
    * an absent key.
    */
   public static final String TYPE = "dict";

   /**
    * Gets the value associated with key, or null if there is not one.
    */
   public Expression   get(HashingExpression key, Environment env);

   /**
    * Returns an enumeration of all of the valid keys in the dictionary
    */
   public EnumeratingExpression<HashingExpression>  keys(Environment env);

   /**
    * Sets the value associated with the given key.
    */
   public void put(HashingExpression key, Expression newValue, Environment env);
   
   /**
    * Returns true if and only if this dictionary contains the specified key.
    */
   public boolean containsKey(HashingExpression key, Environment env);

   /**
    * Gets the number of entries in the dictionary.
    */
   public int getSize(Environment env);
}
