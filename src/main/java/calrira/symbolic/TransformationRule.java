package calrira.symbolic;

import calrira.expr.Environment;
import calrira.expr.Expression;

/**
 * An interface which encapsulates all functionality known about what
 * constitutes a "transformation rule."
 *
 * The following functions are implemented by objects of this type:<br>
 * <ul><li>getFrom() -- the left-hand side of the rule.</li>
 *     <li>getTo()  -- the right-hand side of the rule.</li>
 *     <li>getCondition()  -- the condition for this transformation.</li>
 * </ul>
 *
 */
public interface TransformationRule extends Expression {

   /**
    * Type name shared by transformation rule expressions. Because this interface extends
    * Expression, a rule can be searched and rewritten by SymbolicUtils like any other expression
    * tree, as expandDefaultValues does.
    */
   public static final String TYPE = "TransformationRule";

   /**
    * Return the left-hand side of the expression (an expression or a
    * MatchingExpression)
    *
    * @return the left-hand side of the expression
    */
   public Expression getFrom();

   /**
    * Return the right-hand side of the expression.
    *
    * @return the right-hand side of the expression
    */
   public Expression getTo();

   /**
    * Return the condition for this expression.
    * May return null if there is no condition for the expression.
    *
    * @return the condition or null if there is none.
    */
   public Expression getCondition();

   /**
    * Returns this rule as a String.
    *
    * @return   this rule as a String.
    */
   public String toString(Environment env);

}
