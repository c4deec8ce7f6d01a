package calrira.object;

import calrira.expr.AssignableExpression;
import calrira.expr.ContextFrame;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.NonTerminalExpression;
import calrira.expr.SymbolDefinition;
import calrira.expr.SymbolExpression;
import calrira.symbolic.MatchingContext;

/**
 * An ObjectDerefExpression is a 2-child NonTerminalExpression.  The first
 * child is an expression which should evaluate to a CalriraObject.  The second
 * child is a symbol which represents the member to be dereferenced.
 */
public class ObjectDerefExpression extends NonTerminalExpression 
    implements AssignableExpression {

    public final static String TYPE = "ObjectDereference";

    /** 
     * The name of the member to be dereferenced.
     */
    private String member;


    /**
     * A piece of data used for caching the Symbol found for this 
     * member referenced.  This is kept so that subsequent calls on this
     * expression with the same ContextFrame can be evaluated more quickly.
     */
    private SymbolDefinition symbolCache;


    /**
     * A piece of data used for caching the ContextFrame to be used
     * in subsequent calls.
     */
    private ContextFrame contextCache;



    /**
     * Constructs an expression given the specified Expression
     * of the object to be referenced and the String specifying the
     * member of the class to be dereferenced.
     */
    public ObjectDerefExpression(Expression objRef, String member) {
        super(2);
        appendChild(objRef);
        // The member is kept both as a SymbolExpression child and as a string; structureEquals
        // compares both.
        SymbolExpression symExpr = new SymbolExpression(member);
        appendChild(symExpr);
        this.member = member;
        // The caches stay empty until the first evaluate.
        symbolCache = null;
        contextCache = null;
    }


    /**
     * Constructs an expression given the specified Expression
     * of the object to be referenced and the SymbolExpression specifying the
     * member of the class to be dereferenced.
     */
    public ObjectDerefExpression(Expression objRef, SymbolExpression symExpr) {
        super(2);
        appendChild(objRef);
        appendChild(symExpr);
        this.member = symExpr.getName();
        symbolCache = null;
        contextCache = null;
    }


    /**
     * Returns the member name for this expression. 
     */
    public String getMemberName() {
        return member;
    }



    /**
     * Evaluates this expression by evaluating the first child to get an object,
     * then getting the "member" dereferenced from that object.  This either returns
     * that member's value or the expression this unchanged, if the object or member
     * do not exist.
     */
    public Expression evaluate(Environment env) throws EvaluationException {
        // Unless a member value is found, the expression returns itself unevaluated.
        Expression ret = this;
        Expression child;
        Expression obj;
        ContextFrame cf = null;


        // Get the child expression to be evaluated
        child = getChild(0);

        // Evaluate the first child to get the object to be dereferenced.
        obj = child.evaluate(env);

        // A non-object leaves cf null, which is handled below.
        if (obj instanceof CalriraObject) {
            cf = ((CalriraObject) obj).getContextFrame(env);

            // First, try to look up the symbol again in the previous scope.
            if ((cf == contextCache) && (symbolCache != null)) {
                // A cache hit needs the very same frame instance and a previous successful lookup.
                // It relies on frames updating definitions in place, so assignments made after
                // caching are still seen.
                ret = symbolCache.getValue();
                return ret;
            }
        }

        // A non-object is tolerated only in symbolic mode, where this expression is returned as
        // is; otherwise it throws.
        if (cf == null) {
            if (!env.getSymbolicMode())
                throw new NotObjectException("ObjectDerefExpression.evaluate:  Attempt to get member of non-object.\n" +
                                             "  Object is " + env.format(child) + ", member is " + member, obj);
        } else {
            // Look up the member in the object's context frame and cache it.
            try {
                // The object's frame is pushed only for this lookup. The finally block pops it
                // even if the lookup throws, keeping the frame stack balanced.
                env.addContextFrame(cf, true);

                // The cache is overwritten even when the lookup fails. A miss clears the previous
                // hit, and the next call looks the member up again.
                symbolCache = env.getSymbolDefinition(member, false);
                contextCache = cf;

                // A member that is not found leaves ret as this.
                if (symbolCache != null)
                    ret = symbolCache.getValue();
            } finally {
                // Remove the temporary context frame
                env.removeContextFrame();
            }
        }

        return ret;
    }




    public boolean isConstant() {
        return false;
    }

    /**
     * Assigns this Expression to newVal.  Fails with an exception if this
     * Expression really cannot be assigned to.  This assigns the same
     * member of the object specified by the first child.
     */
    public void assign(Expression newVal, Environment env) 
        throws EvaluationException {
        // Evaluate the first child to get the object to be dereferenced.
        Expression obj = getChild(0).evaluate(env);

        // Unlike evaluate, assignment never falls back in symbolic mode; a non-object always
        // throws.
        if (!(obj instanceof CalriraObject)) {
            throw new NotObjectException("ObjectDerefExpression.assign:  Attempt to assign member of "+
                                         "non-object.\n  Object is " + env.format(obj) + ", member is " + member, obj);
        }

        // Make sure we're allowed to write to this member of the object.
        CalriraObject fObj = (CalriraObject) obj;
        // The write permission check runs before the frame is touched. The assignment goes
        // straight to the frame, not through the cache.
        env.getSecurityHelper().checkWriteField(fObj, member);

        // Set the context frame's value to assign to the member.
        fObj.getContextFrame(env).setSymbolDefinition(member, newVal, env);
    }

	
    public boolean structureEquals(Expression other, MatchingContext context,
                                   Environment env, boolean numericEquality) {
        if (this == other)
            return true;

        // The member name is compared as well as the children.
        if (other instanceof ObjectDerefExpression) {
            ObjectDerefExpression ode = (ObjectDerefExpression) other;
            if (childrenEqual(other, context, env, numericEquality)) {
                if (member.equals(ode.member))
                    return true;
            }
        }

        return false;
    }

    /**
     * Returns the expression type for this expression. 
     */
    public String getExpressionType() {
        return TYPE;
    }
}
