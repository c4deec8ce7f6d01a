package calrira.symbolic;

import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.CalriraSecurityException;
import calrira.expr.InvalidChildException;
import calrira.expr.ListExpression;

/**
 * This is an interface that defines a class which manages a set of
 * transformation rules associated with an Environment.
 */

public interface TransformationRuleManager {
  
   /**
    * Add a rule set to the TransformationRuleManager
    */
   public void add(TransformationRuleSet rules);

   /**
    * Return the transformation rule set used when parsing user input.
    *
    * @return   the default transformation rule set.
    */
   public TransformationRuleSet getParsingTransformationRuleSet();

   /**
    * Set the transformation rule set used when parsing user input to the
    * specific name.
    */
   public void setParsingTransformationRuleSet(String name);

   /**
    * Applies a set of rules by name recursively and repeatedly on an
    * expression until no more matches can be made.
    *
    * @param   targetExpression  the expression to transform with the rules.
    * @param   nameExpr          a ListExpression containing the names of the
    *                            rules.
    * @param   trace             whether to trace the transformations
    * @param   dotransform       whether to apply the transformation rules.
    * @param   env               the Environment to use
    * @return                    the new expression, having applied the rules.
    */
   public Expression applyRules(Expression targetExpression,
                                ListExpression nameExpr,
                                boolean trace,
                                boolean dotransform, Environment env)
                     throws InvalidChildException, EvaluationException;

   /**
    * Applies a set of rules by name recursively and repeatedly on an
    * expression until no more matches can be made.
    *
    * @param   targetExpression  the expression to transform with the rules.
    * @param   ruleSets          a String containing the names
    *                            of the rule sets to apply.
    * @param   trace             whether to trace the transformations
    * @param   dotransform       whether to apply the transformation rules.
    * @param   env               the Environment to use
    * @return                    the new expression, having applied the rules.
    */
   public Expression applyRules(Expression targetExpression,
                                String ruleSets,
                                boolean trace,
                                boolean dotransform, Environment env)
                     throws InvalidChildException, EvaluationException;

   /**
    * Applies the parsing transformation rule set recursively and
    * repeatedly on an expression until no more matches can be made.
    *
    * @param   targetExpression  the expression to transform with the rules.
    * @param   trace             whether to trace the transformations
    * @param   dotransform       whether to apply the transformation rules.
    * @param   env               the Environment to use
    * @return                    the new expression, having applied the rules.
    */
   public Expression applyRules(Expression targetExpression,
                                boolean trace, boolean dotransform,
                                Environment env) throws InvalidChildException,
                                                        EvaluationException;

   /**
    * Add a transformation rule to the currently-defined parsing
    * transformation set.
    *
    * @param  rule                a transformation rule
    * @param  env                 the Environment to use
    */
   public void addRule(TransformationRule rule, Environment env)
          throws CalriraSecurityException;

   /**
    * Returns the transformation rule set of the given name.
    *
    * @param n   The name of the transformation rule set desired
    * @return    A TransformationRuleSet containing all of the rules
    *            in use under that name.
    */
   public TransformationRuleSet getTransformationRuleSet(String n);
}
