package calrira.expr;

/**
 * This represents an access interface to a symbol definition that is stored
 * inside of an environment.
 */

public interface SymbolDefinition {

    /**
     * Sets the value of the current symbol.
     */

    public void setValue(Expression value) throws CannotAssignException;



    /**
     * Gets the value of the current symbol.
     * @return The value of the symbol.
     */

    public Expression getValue();


    /**
     * Returns true if the value is constant and can be aggressively cached.
     * @return True if the value is constant and can be aggressively cached.
     */

    public boolean isConstant();

}
