package calrira.expr;

import java.util.Enumeration;
import java.util.Hashtable;

/** This class represents the various types of boolean algebra (comparison)
    operations such as "and", "or", "xor", "not", "nor", "nand", and "implies"
 */
public class BooleanAlgebraExpressionType
{
    /**
     * This must be declared before the constants below. Static initializers run in textual order,
     * and each constructor registers itself in this table.
     */
    private static final Hashtable<String, BooleanAlgebraExpressionType> opTable =
        new Hashtable<String, BooleanAlgebraExpressionType>();
    
    /**
     * Arguments are text, symbol, alternate symbol, int code, precedence, minimum and maximum
     * children, associativity, and commutativity. AND's precedence of 200 is above OR's 100, so
     * AND binds tighter.
     */
    public static final BooleanAlgebraExpressionType AND = new BooleanAlgebraExpressionType(
        "AND", " and ", " && ",  BooleanAlgebraExpression.AND, OperatorExpression.PREC_LOGICAL_AND, 2, -1, -1, true);

    public static final BooleanAlgebraExpressionType OR = new BooleanAlgebraExpressionType(
        "OR", " or ", " || ",  BooleanAlgebraExpression.OR, OperatorExpression.PREC_LOGICAL_OR, 2, -1, -1, true);
    
    public static final BooleanAlgebraExpressionType XOR = new BooleanAlgebraExpressionType(
        "XOR", " xor ", null,  BooleanAlgebraExpression.XOR, OperatorExpression.PREC_LOGICAL_OR, 2, -1, -1, true);

    /**
     * NOT takes exactly one child and has the highest precedence here, 3000.
     */
    public static final BooleanAlgebraExpressionType NOT = new BooleanAlgebraExpressionType(
        "NOT", "!", " not ",  BooleanAlgebraExpression.NOT, OperatorExpression.PREC_LOGICAL_NOT, 1, 1, 1, true);

    public static final BooleanAlgebraExpressionType NOR = new BooleanAlgebraExpressionType(
        "NOR", " nor ", null,  BooleanAlgebraExpression.NOR, OperatorExpression.PREC_LOGICAL_OR, 2, -1, -1, true);

    public static final BooleanAlgebraExpressionType NAND = new BooleanAlgebraExpressionType(
        "NAND", " nand ", null,  BooleanAlgebraExpression.NAND, OperatorExpression.PREC_LOGICAL_AND, 2, -1, -1, true);

    /**
     * IMPLIES takes at most two children and is the only type that is not commutative.
     */
    public static final BooleanAlgebraExpressionType IMPLIES = new BooleanAlgebraExpressionType(
        "IMPLIES", " implies ", null,  BooleanAlgebraExpression.IMPLIES, OperatorExpression.PREC_LOGICAL_OR, 2, 2, 0, false);


    
    /** The printable text name of this boolean algebra expression type, such as "and" */
    private String text;

    /** The preferred output symbol accepted for input by the parser */
    private String outputSymbol;
    
    /** The alternate symbol for the operator (if any) that the parser accepts */
    private String alternateSymbol;

    /** The int value of this expression type */
    private int intValue;
    
    /** The precedence of this expression type (see Expression.getPrecedence() */
    private int precedence;
    
    /** The minimum number of children this expression can have.  -1 indicates arbitrary.
    */
    private int minChildren;
    
    /** The maximum number of children this expression can have. -1 indicates arbitrary. */
    private int maxChildren;
    
    /** The associativity */
    private int associativity;
    
    /** True if the operation is commutative */
    private boolean isCommutative;
    
    private BooleanAlgebraExpressionType(String text, String symbol, String alternateSymbol, 
        int intValue, int precedence, int minChildren, int maxChildren, 
        int associativity, boolean isCommutative)
    {
        this.text = text;
        this.outputSymbol = symbol;
        this.alternateSymbol = alternateSymbol;
        this.intValue = intValue;
        this.precedence = precedence;
        this.minChildren = minChildren;
        this.maxChildren = maxChildren;
        this.associativity = associativity;
        this.isCommutative = isCommutative;
        
        // Registered under its text name, such as "AND". A later type with the same text would
        // replace the earlier one.
        opTable.put(text, this);
    }
    
    
    /** Returns the printable text name of this boolean algebra expression
        type, such as "and".
     */
    public String getText() 
    {
        return text;
    }
    
    
    /** Returns the preferred output symbol for this boolean algebra 
        expression type, such as "and" or "&&".
     */
    public String getOutputSymbol()
    {
        return outputSymbol;
    }
    
    
    /** Returns the alternate (non-preferred) output symbol (if any) accepted
        by the parser. Most binary operators look like "' + ' or ' plus '", for
        example.
     */
    public String getAlternateSymbol()
    {
        return alternateSymbol;
    }
    
    
    /** Returns the boolean algebra expression type given the object's text name. */
    public static BooleanAlgebraExpressionType getBooleanAlgebraExpressionType(String text)
    {
        // Looks up by text name, such as "IMPLIES". Returns null for an unknown name.
        return opTable.get(text);
    }
    
    
    /** Returns the int value of this expression type */
    public int getIntType()
    {
        return intValue;
    }
    
    /** Returns the precedence of this object */
    public int getPrecedence()
    {
        return precedence;
    }
    
    /** Returns the minimum arity (number of children) for this beast */
    public int getMinChildren()
    {
        return minChildren;
    }
    
    /** Returns the maximum arity (number of children) for this beast (-1 == no max) */
    public int getMaxChildren()
    {
        return maxChildren;
    }
    
    /** Associativity:
        -1=left and commutative 0=left 1=right
        */
        
    public int getAssociativity()
    {
        return associativity;
    }
    
    /** Is this expression type commutative? True = commutative */
    public boolean isCommutative()
    {
        return isCommutative;
    }
    
    /** Returns an enumeration of the listed booleanAlgebraExpressionType names (Strings) */
    public static Enumeration<String> getKeys()
    {
        // Enumerates in Hashtable order, not in order of declaration.
        return opTable.keys();
    }
    
}
