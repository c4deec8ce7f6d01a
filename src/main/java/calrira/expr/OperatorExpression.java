package calrira.expr;

/**
 * A higher precedence binds tighter. From lowest to highest the levels run: assign 30, match 35,
 * solve 40, convert 50, or 100, and 200, comparison 300, conforms 350, add 400, multiply 500,
 * power 1000, factorial 2000, not 3000. The gaps leave room for new levels in between.
 */
public interface OperatorExpression extends Expression {
    
    /**
     * Get the precedence of this operator in the grand scheme of things.
     * @return one of the below PREC_* expressions; the higher the value
     *   the higher the precedence
     */
    public int getPrecedence();
    
    /**
     * Get the infix symbol for this operator.
     */
    public String getSymbol();
    
    /**
     * Get the associativity of this operator.  This can be:
     * <ul>
     *   <li>OperatorExpression.ASSOC_LEFT
     *   <li>OperatorExpression.ASSOC_RIGHT
     *   <li>OperatorExpression.ASSOC_NONE
     * </ul>
     * 
     */
    public int getAssociativity();

    /**
     * ASSOC_LEFT is -1, not 2, so compare associativity against these constants rather than an
     * assumed range.
     */
    public final static int ASSOC_NONE = 0;
    public final static int ASSOC_RIGHT = 1;
    public final static int ASSOC_LEFT = -1;
    
    /**
     * The very lowest precedence we can find.
     */
    public final static int PREC_LOWEST       = 0x80000000;  // -2^31
    
    /**
     * Precedence for logical OR.  Operator:  "or"
     */    
    public final static int PREC_LOGICAL_OR   = 100;

    
    /**
     * Precedence for logical AND.  Operator:  "and"
     */
    public final static int PREC_LOGICAL_AND  = 200;

    /**
     * Precedence for comparison operators.  Operators: "=", "==", "!=", "assignable", "underlying", "conforms", "lt", "gt" "le" "ge" "geq" "leq"
     */
    public final static int PREC_COMPARISON   = 300;
    
    /**
     * This lies between comparison and addition, so conforms binds tighter than the comparison
     * operators but looser than + and -.
     */
    public final static int PREC_CONFORMS   = 350;

    /**
     * Precedence for addition and subtraction operators.
     * These operators are: "+" "-"
     */
    public final static int PREC_ADD          = 400;

    /**
     * Precendence for multiplication and division operators.  These
     * operators are: "*" and "/" (implicit multiplication is not a
     * normal operator.)
     */    
    public final static int PREC_MULTIPLY     = 500;

    /**
     * Precedence for power operator.  Operator:  "^"
     */
    public final static int PREC_POWER        = 1000;

    /**
     * Precedence for factorial operator.  Operator:  "!"
     */    
    public final static int PREC_FACTORIAL    = 2000;
    
    /**
     * Precedence for logical not operator.  Operator: "not"
     */
    public final static int PREC_LOGICAL_NOT  = 3000;

    /**
     * Precedence conversion.  Operator: "to"
     */    
    public final static int PREC_CONVERT  = 50;

    /**
     * Precedence for assignment.  Operator ":="
     */    
    public final static int PREC_ASSIGN  = 30;

    /**
     * Precedence for equation solution operator.  Operator:  "solve"
     */    
    public final static int PREC_SOLVE    = 40;

    /**
     * Precedence for the match operator "=~"
     */
    public final static int PREC_MATCH    = 35;
}
