package calrira.expr;

/**
 * Values that yield a Java boolean. The set method subsets requires both of its flags to implement
 * this.
 */
public interface BooleanExpression 
{
    /** Returns the boolean value of this boolean */
    public boolean getBoolean();    
}
