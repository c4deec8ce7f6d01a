package calrira.symbolic;

import calrira.expr.AddExpression;
import calrira.expr.MultiplyExpression;

/** A rule set which resolves an addition or a multiplication with a single
    child to that child.
*/

public class AddFixup extends BasicTransformationRuleSet {

    /**
     * Single shared instance; the private constructor means the rules are built once.
     */
    public static final AddFixup INSTANCE = new AddFixup();

    private AddFixup() {
        super("AddFixup");
        
        // Resolve (+ x) to x
        BasicTransformationRule rule;
        // The child bound to x is what the single-child addition resolves to.
        rule = new BasicTransformationRule(AddExpression.SINGLE_CHILD_ADD,
                                           AnythingPattern.construct("x"),
                                           null);
        add(rule);

        // Resolve (* x) to x
        rule = new BasicTransformationRule(MultiplyExpression.SINGLE_CHILD_MULTIPLY,
                                           AnythingPattern.construct("x"),
                                           null);
        add(rule);
    }

}
