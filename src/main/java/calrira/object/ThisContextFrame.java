package calrira.object;

import calrira.expr.ContextFrame;
import calrira.expr.Expression;

/**
 * This interface represents ContextFrames that need to know about
 * the "this" pointer.  In particular, a ContextFrame that represents
 * storage for the "open code" of an object needs to know what object
 * that open code is for, so it can directly set the "this" variable.
 */
public interface ThisContextFrame extends ContextFrame {
    /**
     * EmptyObjectContextFrame warns when "this" is replaced; FixedSizeContextFrame replaces it
     * silently.
     */
    public void setThis(Expression thiz);
}
