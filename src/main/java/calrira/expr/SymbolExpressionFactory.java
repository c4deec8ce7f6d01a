package calrira.expr;

/**
 * Factory to take a string and return a SymbolExpression wrapped around that string.
 */
public class SymbolExpressionFactory implements ExpressionFactory<String, SymbolExpression> {

    /**
     * A shared instance of this factory.
     */
    public static final SymbolExpressionFactory INSTANCE = new SymbolExpressionFactory();
    
    @Override
    public SymbolExpression makeExpression(String value, Environment environment) {
        // Creates a new SymbolExpression for the name on each call. The environment is ignored,
        // and no lookup happens here.
        return new SymbolExpression(value);
    }
}
