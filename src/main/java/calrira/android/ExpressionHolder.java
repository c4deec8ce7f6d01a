package calrira.android;

import calrira.expr.Expression;

/**
 * A simple object that stores the result of an expression evaluation.  This is
 * used to get a return value from threads to the doUI() method.
 */
public class ExpressionHolder {
    /**
     * Written on the UI thread and read by the waiting thread, both under this object's lock.
     */
    public Expression value;

    public ExpressionHolder() {
        value = null;
    }
}
