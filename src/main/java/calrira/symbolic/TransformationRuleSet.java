package calrira.symbolic;

import calrira.expr.BasicListExpression;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.InvalidChildException;

/**
 * An interface which encapsulates all of the functionality to represent
 * a group of transformation rules and apply them on an Expression.
 *
 */
public interface TransformationRuleSet {
   /**
    * A method for adding another rule to the rule set.
    *
    * @param rule  An individual transformation to add.
    */
   void add(TransformationRule rule);

   /**
    * Returns the name of this rule set.
    *
    * @return the name of this rule set.
    */
   String getName();

   /**
    * Applies the transformation rules in this rule set to expression once.
    *
    * @param expression  The expression to transform with the rules.
    * @param context     The MatchingContext to use.
    * @param trace       Whether to trace the transformations.
    * @param replaceListWithRules Whether traces are pairs of (new expression, rule used).
    * @param traces      A list, if not null, to put all traces into.
    * @param env         The Environment to use for this transformation
    * @return            The new expression, having applied the rules.
    */
   Expression applyRulesOnce(Expression expression, MatchingContext context,
                             boolean trace, boolean replaceListWithRules,
                             BasicListExpression traces,
                             Environment env)
      throws InvalidChildException, EvaluationException;
}
