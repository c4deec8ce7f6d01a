package calrira.expr;

/**
 * This represents an unmodifiable symboldefinition.
 */

public class UnmodifiableSymbolDefinition implements SymbolDefinition
{

    private Expression value;



    public UnmodifiableSymbolDefinition(Expression e) {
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
        // Unlike the constant variant this reports false. SymbolExpression therefore looks the
        // value up on every evaluation instead of caching it.
        return false;
    }
}
