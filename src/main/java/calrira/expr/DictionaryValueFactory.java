package calrira.expr;

/** A factory class to convert keys to items, based on a dictionary.  I.e. when passed in
  * a key, this factory gets the value from the dictionary and returns that value. */
public class DictionaryValueFactory < In extends HashingExpression, 
                                      Out extends Expression > 
        implements ExpressionFactory < HashingExpression, Expression > {
    private DictionaryExpression dict;

    public DictionaryValueFactory(DictionaryExpression dict) { 
        this.dict = dict;
    }
    
    public Expression makeExpression(HashingExpression key, Environment env)
            throws EvaluationException
    {
        // Returns null for an absent key, as get does. The dictionary is held by reference, so
        // later changes to it are visible.
        return dict.get(key, env);
    }
}
