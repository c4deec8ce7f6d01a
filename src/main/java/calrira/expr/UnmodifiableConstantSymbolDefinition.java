package calrira.expr;

/**
 * This represents an unmodifiable constant symboldefinition, one which
 * can be aggressively inlined by SymbolExpressions when they are found
 * in the code.
 */

public class UnmodifiableConstantSymbolDefinition implements SymbolDefinition
{

    /**
     * Set once in the constructor and never changed.
     */
    private Expression value;



    public UnmodifiableConstantSymbolDefinition(Expression e) {
        value = e;
    }

    /**
     * Always fails, as this symbol cannot be modified.
     */

    public void setValue(Expression value) throws CannotAssignException {
        // Always throws; the rejected value travels in the exception.
        throw new CannotAssignException("Cannot modify the value of this symbol.",
                                        value);
    }



    /**
     * Gets the value of the current symbol.
     * @return The value of the symbol.
     */

    public Expression getValue() {
        return value;
    }


    /**
     * Returns true if the value is constant and can be aggressively cached.
     * @return True if the value is constant and can be aggressively cached.
     */

    public boolean isConstant() {
        // Returning true lets SymbolExpression cache the value on first evaluation and skip later
        // lookups.
        return true;
    }
}
