package calrira.expr;

import calrira.symbolic.MatchingContext;

import java.util.Hashtable;

/** Represents an individual string.  Immutable (strings are not an
  * expression factory -- they are a base expression for their own class.)
  */

public final class BasicStringExpression extends TerminalExpression
    implements StringExpression, HashingExpression
{
    /**
     * The name returned by getExpressionType.
     */
    public static final String TYPE = "String";

    /** The Empty String, like the Empty List.  A common string. */
    public static final BasicStringExpression EMPTY_STRING = 
        new BasicStringExpression("");

    /** The hashtable of interned strings */
    private static final Hashtable<String, BasicStringExpression> internTable = 
        new Hashtable<String, BasicStringExpression>();


    /** The string that this object represents */
    private String value;

    
    /** Creates a BasicStringExpression from a string. */
    public BasicStringExpression(String value)
    {
        this.value = value;
    }


    /** Creates a BasicStringExpression from a StringBuffer */
    public BasicStringExpression(StringBuffer s)
    {
        // Copies the buffer's contents, so later changes to the buffer do not affect this string.
        this.value = new String(s);
    }

    
    /** Converts a string into an interned string */
    public static BasicStringExpression intern(String s)
    {
        // Equal strings always get back the same instance. Entries are never removed, and a null
        // string makes Hashtable throw NullPointerException.
        BasicStringExpression string = internTable.get(s);

        if (string == null)
        {    
            string = new BasicStringExpression(s);
            internTable.put(s, string);
        }
            
        return string;
    }



    /*------------ Methods from calrira.expr.Expression interface -----------*/
    
    /** Evaluate a BasicStringExpression -- A constant */
    public final Expression evaluate(Environment env)
    {
        // Strings are immutable, so evaluation returns this same object.
        return this;
    }


    /** Terminal -- always constant */
    public final boolean isConstant()
    {
        return true;
    }

    
    /** Returns the string this object represents */
    public String getString()
    {
        return value;
    }
    

    public int hashCode()
    { 
        // Depends only on the string contents, consistent with equals below.
        return value.hashCode();
    }

    
    /** This and the hashcode method are the operations that stringExpression
        has over non-calrira.expr.Strings */
    public boolean equals(Object o)
    {
        if (this == o)
            return true;

        // Equal to any StringExpression whose contents match, not only to instances of this class.
        if (o instanceof StringExpression)
        {
            StringExpression that = (StringExpression) o;
            
            return that.getString().equals(value);
        }

        return false;
    }


    public boolean structureEquals(Expression other, MatchingContext mc, Environment env, boolean allow_pattern_matching)
    {
        // Structural matching here is plain equality of contents.
        return this.equals(other);
    }


    /** HashingExpression requires all implementers to declare that they override hashCode
        and equals. */
    public void iHaveOverriddenHashCodeAndEqualsDummyMethod() { /* dummy method */ }

    /** Return the expression type for string of this class.  Returns "String". */
    public String getExpressionType()
    {
        return TYPE;
    }


}
