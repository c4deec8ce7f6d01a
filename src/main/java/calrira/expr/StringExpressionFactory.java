/*
 * Implements the shared string factory by wrapping each given Java string in a new
 * BasicStringExpression.
 */
package calrira.expr;

public class StringExpressionFactory implements ExpressionFactory<String, StringExpression> {

    /**
     * A shared instance of this factory.
     */
    public static final StringExpressionFactory INSTANCE = new StringExpressionFactory();
    
    @Override
    public StringExpression makeExpression(String value, Environment environment) {
        // The environment argument is not used here.
        return new BasicStringExpression(value);
    }
}
