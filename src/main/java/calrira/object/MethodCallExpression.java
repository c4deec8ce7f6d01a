package calrira.object;

import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.NonTerminalExpression;
import calrira.function.FunctionCallExpression;
import calrira.function.FunctionSource;
import calrira.function.NoSuchFunctionException;
import calrira.symbolic.MatchingContext;

/**
 * A MethodCallExpression is a 2-child NonTerminalExpression.  The first child is
 * the Expression used as the object reference, and the second child is a
 * FunctionCallExpression.  The object's FunctionSource is checked before
 * the FunctionCallExpression is evaluated with the object as its context.
 */
public class MethodCallExpression extends NonTerminalExpression {

    public final static String TYPE = "MethodCall";

    private FunctionCallExpression fce;


    /**
     * Constructs an expression given the specified Expression
     * of the object to be referenced the FunctionCallExpression specifying the
     * method.
     */
    public MethodCallExpression(Expression objRef, FunctionCallExpression fce) {
        // The child order matters: child 0 is the object reference and child 1 is the call.
        super(2);
        // Kept as a field so the call does not have to be cast back out of child 1.
        this.fce = fce;
        appendChild(objRef);
        appendChild(fce);
    }


    /**
     * Evaluates this expression by evaluating the first child to get an object,
     * (throwing an exception if the attempt to evaluate it does not result in a
     * CalriraObject), getting the FunctionSource from it (throwing a
     * NoSuchFunctionException if no FunctionSource results), and then
     * evaluating the FunctionCallExpression with that object.
     */
    public Expression evaluate(Environment env) throws EvaluationException {
        Expression ret;
        Expression child;
        CalriraObject obj;


        // Get the child expression to be evaluated
        child = getChild(0).evaluate(env);

        // child has to be an CalriraObject
        if (!(child instanceof CalriraObject))
            throw new NotObjectException("\"" + env.format(getChild(0)) + "\" is not an object when attempting to call method \"" + fce.getName() + "\".", this);

        // The object reference is evaluated on every call, so the target may differ between
        // evaluations.
        obj = (CalriraObject) child;

        // The function source is fetched only to ensure the object has methods; the call itself is
        // dispatched through fce with obj as its context.
        FunctionSource fs = obj.getFunctionSource(env);
        if (fs == null)
            throw new NoSuchFunctionException(fce.getName(), "Object \"" + env.format(getChild(0)) + "\" has no methods when calling method \"" + fce.getName() + "\".", this);

        // Execute function call with this as the current context.
        ret = fce.evaluate(env, true, obj);


        return ret;
    }




    public boolean isConstant() {
        return false;
    }

    public boolean structureEquals(Expression other, MatchingContext context,
                                   Environment env, boolean numericEquality) {
        if (this == other)
            return true;

        // childrenEqual covers both the object reference and the call, since both are children.
        if (other instanceof MethodCallExpression)
            return childrenEqual(other, context, env, numericEquality);

        return false;
    }

    /**
     * Returns the expression type for this expression. 
     */
    public String getExpressionType() {
        return TYPE;
    }
}
