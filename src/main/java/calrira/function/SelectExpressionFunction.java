package calrira.function;

import calrira.expr.BasicListExpression;
import calrira.expr.CannotAssignException;
import calrira.expr.EnumeratingExpression;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.CalriraEnumeration;
import calrira.expr.ListExpression;
import calrira.expr.TerminalExpression;
import calrira.expr.Truth;
import calrira.expr.UndefExpression;
import calrira.symbolic.MatchingContext;

/**
 * This expression represents selecting the elements of another enumeration
 * for which a function returns the desired truth value.
 */
public class SelectExpressionFunction<T extends Expression> extends TerminalExpression implements EnumeratingExpression<T> {
    private EnumeratingExpression<T> enumerator;
    private FunctionDefinition fd;
    private int formalArgumentCount;

    private BasicListExpression args;
    private Expression data;

    /**
     * True if we should select the expression if the function returns true.
     * If false, then we should select the expression if the function
     * returns false.
     */
    private boolean selectIfTrue;


    public SelectExpressionFunction(EnumeratingExpression<T> enumerator, FunctionDefinition fd,
                                    Expression data, boolean selectIfTrue, Environment env) {
        this.enumerator = enumerator;
        this.fd = fd;
        this.formalArgumentCount = fd.getArgumentCount();
        args = new BasicListExpression(formalArgumentCount);

        if (data != null) {
            try {
                args.setChild(formalArgumentCount - 1, data, env);
                formalArgumentCount--;
            } catch (CannotAssignException sae) {
                env.outputln("SelectExpressionFunction constructor: got unexpected CannotAssignException\n  " + sae);
            }
        }

        // Kept so each enumeration can place data in the last argument slot.
        this.data = data;

        this.selectIfTrue = selectIfTrue;
    }

    public CalriraEnumeration<T> getEnumeration(Environment env) throws EvaluationException {
        // Each call wraps a fresh source enumeration with its own argument list, so separate
        // enumerations don't share argument slots.
        return new FunctionEnumeration(enumerator.getEnumeration(env), env);
    }

    public SelectExpressionFunction evaluate(Environment environment) {
        return this;
    }

    public boolean isConstant() {
        return false;
    }

    /**
     * Returns true if the object passed in is structurally equal to this object.
     * Since this expression depends on an external state, they would not be equal
     * unless they are the same object.
     */
    public boolean structureEquals(Expression expr, MatchingContext matchContext, Environment env, boolean structureOnly) {
        return (expr == this);
    }


    public String getExpressionType() { return "Enumeration"; }

    //////////// PRIVATE CLASSES /////////////////

    /**
     * Enumeration that returns the elements selected by the function.
     */
    private class FunctionEnumeration
      implements CalriraEnumeration<T> {
        // Enumeration to draw from.  When it becomes null, iteration is complete.
        private CalriraEnumeration<T> enumerator;

        private int formalArgumentCount;

        private BasicListExpression args;

        public FunctionEnumeration(CalriraEnumeration<T> enumerator, Environment env) {
            this.enumerator = enumerator;
            this.formalArgumentCount = fd.getArgumentCount();

            args = new BasicListExpression(formalArgumentCount);

            // A non-null data fills the last slot, leaving one fewer slot for each element's
            // values.
            try {
                if (data != null) {
                    args.setChild(formalArgumentCount - 1, data, env);
                    formalArgumentCount--;
                }
            } catch (CannotAssignException sae) {
                env.outputln("SelectExpressionFunction.FunctionEnumeration: got unexpected CannotAssignException\n  " + sae);
            }
        }


        public T getNext(Environment environment) throws EvaluationException {
            if (enumerator == null)
                return null;

            Expression listElement;

            boolean selected = false;

            // Elements are drawn until one's function result matches selectIfTrue; rejected
            // elements are dropped.
            do {
                listElement = enumerator.getNext(environment);
                // The exhausted source is disposed once and dropped, so later calls return null at
                // once.
                if (listElement == null) {
                    // We're done with the enumeration
                    enumerator.dispose();
                    enumerator = null;
                    return null;
                }
    
                // Now apply the element to the function parameters
    
                if (listElement instanceof ListExpression && formalArgumentCount != 1) {
                    // A list element is spread across the slots when more than one slot is free;
                    // with one slot the element, list or not, is passed whole. Children beyond the
                    // slot count are ignored.
                    int childCount = listElement.getChildCount();
    
                    for (int i = 0; i < formalArgumentCount && i < childCount; i++) {
                        args.setChild(i, listElement.getChild(i), environment);
                    }
    
                    // args is reused across elements, so slots past this element's children are
                    // reset to undef and keep no value from an earlier element.
                    for (int i = childCount; i < formalArgumentCount; i++) {
                        args.setChild(i, UndefExpression.UNDEF, environment);
                    }
                } else {
                    args.setChild(0, listElement, environment);
                }
    
                Expression funcResult = environment.getFunctionManager().execute(fd, environment, args, false, null, false);
                
                selected = Truth.isTrue(environment, funcResult);

            // Loop until we have an item we want to return.
            } while (selected != selectIfTrue);

            // The element is returned as drawn, not the argument list built from it.
            return (T) listElement;
        }


        public void dispose() {
            // Repeated calls, or calls after exhaustion, do nothing.
            if (enumerator != null) {
                enumerator.dispose();
                enumerator = null;
            }
        }
    }
}
