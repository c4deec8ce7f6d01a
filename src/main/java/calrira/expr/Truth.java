package calrira.expr;

/**
 * This class defines Calrira's semantics for what constitutes "truth:"
 * True booleans, lists, and non-empty strings are true in Calrira.
 */
public class Truth {


    /**
     * Evaluates the given expression as a boolean as described by class documentation.
     * @param env The enviroment in which to perform the conversion.
     * @param expr The expression to evaluate as a boolean.
     * @return False if the expression represents a false boolean, the empty string,
     * a symbol, UNDEF or VOID -- otherwise, returns true.
     */
    public static boolean isTrue(Environment env, Expression expr) 
    throws EvaluationException
    {
        // Lists and non-empty strings are true.

        boolean result = false;

        // Booleans give their own value. Symbols, UNDEF and VOID are false, and any list is true,
        // even an empty one. Strings are true only when non-empty. Every other kind throws instead
        // of defaulting.
        if (expr instanceof BooleanExpression)
            result = ((BooleanExpression) expr).getBoolean();
        else if (expr instanceof SymbolExpression ||
            expr == UndefExpression.UNDEF ||
            expr == VoidExpression.VOID)
            result = false;
        else if (expr instanceof ListExpression)
            result = true;
        else if (expr instanceof StringExpression)
            result = (((StringExpression) expr).getString().length() > 0);
        else
            throw new TypeException("Unsupported condition in conditional, condition is " +
                                    env.format(expr), expr);

        return result;
    }

}
