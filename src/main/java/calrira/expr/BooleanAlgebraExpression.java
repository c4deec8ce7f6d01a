package calrira.expr;

import calrira.symbolic.MatchingContext;

/**
 * A class to represent boolean algebraic expressions like and, or, xor, not,
 * nor, nand and implies.
 */

public class BooleanAlgebraExpression extends CachingExpression implements OperatorExpression
{
    /**
     * These codes must equal the intValue of the matching BooleanAlgebraExpressionType, because
     * doOperation switches on them.
     */
    public final static int AND = 1;

    public final static int OR = 2;

    public final static int XOR = 3;

    public final static int NOT = 4;

    public final static int NOR = 5;

    public final static int NAND = 6;

    public final static int IMPLIES = 7;

    /** The type of this instance of the boolean algebra expression, such as AND */
    private BooleanAlgebraExpressionType opType;

    /**
     * Construct a node representing a boolean algebraic expression with no
     * children.
     * 
     * @param opType
     *            The type to assign to this comparison expression
     * @param numChildren
     *            The number of child expressions to allocate room for
     */
    private BooleanAlgebraExpression(BooleanAlgebraExpressionType opType, int numChildren)
    {
        // Starts with no children; construct appends them afterward.
        super(numChildren);
        this.opType = opType;
    }

    /**
     * Construct a node representing an boolean algebraic expression with two
     * child expressions.
     * 
     * @param child1
     *            The first child to assign
     * @param child2
     *            The second child to assign
     * @param opType
     *            The boolean algebraic operation type assign to this expression
     */
    private BooleanAlgebraExpression(Expression child1, Expression child2, BooleanAlgebraExpressionType opType)
    {
        super(2);
        appendChild(child1);
        appendChild(child2);
        this.opType = opType;
    }

    // TODO:  Probably insufficiently memoized, as even constants will take a
    // trip through here...
    
    /**
     * Construct an BooleanAlgebraExpression expression from two children.
     * 
     * @param child1
     *            the first expression to construct
     * @param child2
     *            the second expression to construct
     * @param comparator
     *            the comparator to construct
     * @param env
     *            the lexical environment in which to compare
     * @return an expression corresponding to the specified expression
     * @throws InvalidChildException
     */
    @SuppressWarnings("null")
	public static Expression construct(Expression child1, Expression child2, BooleanAlgebraExpressionType comparator, Environment env)
            throws InvalidChildException
    {
        // Goes through the list form, so the same NOT folding and flattening apply to two
        // children.
        BasicListExpression v = new BasicListExpression(2);
        v.appendChild(child1);
        v.appendChild(child2);

        return construct(comparator, v, env);
    }

    /** Construct a "not" expression */
    public static Expression constructNot(Expression sub)
    {
        try
        {
            // A boolean constant is folded at once, so not true becomes false.
            if (sub instanceof CalriraBoolean)
                return CalriraBoolean.create(!((CalriraBoolean) sub).getBoolean());
            
            // Double negation collapses, so not(not x) becomes x.
            if (sub instanceof BooleanAlgebraExpression 
                && (((BooleanAlgebraExpression) sub).getExpressionTypeAsInteger() == NOT))
                return sub.getChild(0);
        } 
        catch (InvalidChildException ice)
        {
            // A NOT node always holds one child, so this is not expected. If it happens, the
            // message is printed and sub is wrapped in a new NOT.
            System.err.println("Unexpected invalid child exception in BooleanAlgebraException.constructNot");
        }
        
        return new BooleanAlgebraExpression(sub);
    }
    

    /**
     * Construct an BooleanAlgebraExpression, simplifying a "not" of a single
     * child and flattening nested children of the same unbounded type.
     * 
     * @param comparator
     *            the comparator to construct. This should be one of AND, OR,
     *            XOR, NOT, NOR, NAND, or IMPLIES.
     * @param v
     *            the expression to construct
     * @param env
     *            the lexical environment in which to compare
     * @return an expression corresponding to the specified expression
     * @throws InvalidChildException
     */
    @SuppressWarnings("null")
	public static Expression construct(BooleanAlgebraExpressionType comparator, ListExpression v, Environment env)
            throws InvalidChildException
    {
        int nc = v.getChildCount();

        BooleanAlgebraExpression newExpr = new BooleanAlgebraExpression(comparator, nc);

        // -1 marks unlimited arity, and only such types are flattened below. Types with a maximum,
        // such as NOT and IMPLIES, keep nested children as they are.
        int maxChildren = comparator.getMaxChildren();
        
        // Optimize "not" expression.
        if (comparator == BooleanAlgebraExpressionType.NOT && nc == 1)
        {
            return constructNot(v.getChild(0));
        }

        // Optimize boolean algebra expression by
        // (1) flattening any subexpressions
        // Example: (a or (b or c)) -> (a or b or c)
        for (int i = 0; i < nc; i++)
        {
            Expression child = v.getChild(i);

            if (child instanceof BooleanAlgebraExpression)
            {
                BooleanAlgebraExpression tce = (BooleanAlgebraExpression) child;
                
                // Only the direct children of a same-type child are spliced in. A child of a
                // different type is kept as a single child.
                if (comparator == tce.getBooleanAlgebraExpressionType() && maxChildren < 0)
                {
                    int cc = child.getChildCount();

                    // If the child's type is the same as this one, splice in
                    // its children.
                    // TODO:  This should be inserted in order of a topological sort, and
                    // the number of duplicate children should be counted.
                    for (int j = 0; j < cc; j++)
                    {
                        newExpr.appendChild(child.getChild(j));
                    }
                } 
                else
                {
                    newExpr.appendChild(child);
                }
            } 
            else
            {
                newExpr.appendChild(child);
            }
        }
        

        // TODO:
        // (2) eliminating any duplicate expressions 
        // For example, an expression (a and a) can be reduced to simply a

        return newExpr;
    }

    /**
     * The NOT node built by constructNot, always with exactly one child.
     */
    private BooleanAlgebraExpression(Expression child) 
    {
        super(1);
        appendChild(child);
        opType = BooleanAlgebraExpressionType.NOT;        
    }
    
    
    /**
     * Evaluates the boolean expression, evaluating children in order and
     * short-circuiting as soon as the result is known.
     * 
     * @param env
     *            the lexical environment in which to evaluate
     * @return a boolean constant expression with the result.
     * @throws EvaluationException
     *             to represent asynchronous error conditions like undefined
     *             symbols and the like, or non-boolean arguments
     */
    protected Expression doOperation(Environment env) throws EvaluationException
    {
        // The starting value is the result when there are no children: AND and NOR give true,
        // while OR, NAND and XOR give false.
        boolean r = true; // Initializer for the booleanAlgebra

        // operation
        // (so we don't have to check nc
        // every time).

        int nc = getChildCount();

        int typeInt = opType.getIntType();

        try
        {
            switch (typeInt)
            {
                case NOR:
                case AND:
                    r = true;
                    break;
                case OR:
                case NAND:
                case XOR:
                    r = false;
                    break;
                case NOT:
                    // Not takes one argument and returns directly.
                case IMPLIES:
                    // 'A' IMPLIES 'B' is true whenever A is false or B is true
                    r = false;
                    break;
                default:
                    env.outputln("BooleanAlgebraExpression:  Unhandled type in first case: " + opType.getText());
                    r = false;
            }

            for (int i = 0; i < nc; i++)
            {
                // Children are evaluated from left to right, and evaluation stops once the result
                // is known, so later children may never be evaluated.
                boolean nextIsTrue = Truth.isTrue(env, getChild(i).evaluate(env));
                
                switch (typeInt)
                {
                    case AND:
                        // Any false subexpression makes the result false.
                        r = r && nextIsTrue;
                        if (!r)
                            return CalriraBoolean.FALSE;
                        break;
                    case OR:
                        // Any true subexpression makes the result true.
                        r = r || nextIsTrue;
                        if (r)
                            return CalriraBoolean.TRUE;
                        break;
                    case XOR:
                        // XOR never stops early. The result is true when an odd number of children
                        // are true; for example, true xor true xor true is true.
                        r = r ^ nextIsTrue;
                        // The xor of two booleans is true when exactly one of
                        // the two booleans is true.
                        // e.g., a xor b
                        // when a is true and b is false, this is true
                        // when a is false and b is true, this is true
                        // when a is true and b is true, this is false
                        // when a is false and b is false, this is false.
                        break;
                    case NOT:
                        // !(True) evaluates to false, !(False) evaluates to
                        // true.
                        return CalriraBoolean.create(!nextIsTrue);
                    // If no child is true, the loop ends and r, which started true, is returned.
                    case NOR:
                        // Any true subexpression makes the result false.
                        if (nextIsTrue)
                            return CalriraBoolean.FALSE;
                        break;
                    // If every child is true, the loop ends and r, which started false, is
                    // returned.
                    case NAND:
                        // Any false subexpression makes the result true.
                        if (!nextIsTrue)
                            return CalriraBoolean.TRUE;
                        break;
                    case IMPLIES:
                        if (i == 0)
                        {
                            // If the left argument is false, the implication
                            // is true.  Otherwise the result depends on the
                            // second argument.
                            if (!nextIsTrue)
                                return CalriraBoolean.TRUE;
                        } 
                        else if (i == 1)
                        {
                            // The left was true, so the result is the truth
                            // of the second argument.
                            return CalriraBoolean.create(nextIsTrue);
                        } 
                        else
                        {
                            // We should never get here with two arguments.
                            // If we do, report it and go on.
                            env.outputln("Fell through IMPLIES.");
                        }
                        break;
                    default:
                        throw new InvalidArgumentException("BooleanAlgebraExpression: unimplemented comparison type " + opType, this);
                }
            }

            return CalriraBoolean.create(r);

        } 
        catch (TypeException te)
        {
            // A TypeException from Truth.isTrue is reported as an invalid argument.
            throw new InvalidArgumentException("BooleanAlgebraException: arguments must be boolean: " + te, this);
        }
    }

    
    
    /** Overridden structureEquals(), which tests for the equality of every
        sub-expression of this expression with the other.  For commutative
        operations it also considers children that are permuted differently.
        
        TODO:  This can be made much more efficient with careful management.
        
        @param other The other expression to compare against
        @param mc The matching context for recording pattern matching matches
        @param env The environment in which to evaluate comparisons
        @param allow_pattern_matching true if "$" should be treated as 
           pattern matching expressions
        @return true if the expressions match, false otherwise
    */
    
    public boolean structureEquals(Expression other, MatchingContext mc, Environment env, boolean allow_pattern_matching)
    {
        // Children of commutative types may match in any order. IMPLIES is not commutative, so its
        // children must match in order.
        if (this == other)
            return true;

        if (other instanceof BooleanAlgebraExpression)
        {
            BooleanAlgebraExpression b2 = (BooleanAlgebraExpression)other;
            
            // Short-path.  If the types are different, fail.
            if (opType != b2.opType)
                return false;

            // Run down the children.
            if (opType.isCommutative())
                return childrenEqualPermuted(other, mc, env, allow_pattern_matching);
            else
                return childrenEqual(other, mc, env, allow_pattern_matching);
        } 
        else
            return false;

    }
    
    
    /** Returns the integer value of this expression type */
    public int getExpressionTypeAsInteger() 
    {
        return opType.getIntType();
    }    
    
    
    /** Returns what kind of boolean algebra expression this is, such as "and",
        "xor", "implies", etc.
   */
    public String getExpressionType()
    {
        return opType.getText();
    }
    

    /** Returns the BooleanAlgebraExpressionType of this expression */
    public BooleanAlgebraExpressionType getBooleanAlgebraExpressionType()
    {
        return opType;
    }


    
    /** Return the human readable text representing type of expression this 
        is, such as "and", "xor", "nand", etc.
     */
    public String getText() 
    {
        return opType.getText();
    }

    /** Get the preferred output string (as accepted by the parser) for this 
        type of operator, such as "and", "or", "not", etc.
        */
    public String getSymbol() 
    {
        return opType.getOutputSymbol();
    }
    
    
    /** Get the alternate symbol for this expression, if any */
    public String getAlternateSymbol()
    {
        return opType.getAlternateSymbol();
    }

    
    /** Get the precedence of this expression. */
    public int getPrecedence()
    {
        return opType.getPrecedence();
    }
    
    
    /** Get the associativity of this expression:
        -1 --> Left and commutative
        
        0 -- Left
        1 -- Right
    **/
    
    public int getAssociativity()
    {
        return opType.getAssociativity();
    }

}
