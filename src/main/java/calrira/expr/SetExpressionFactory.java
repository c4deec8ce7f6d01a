package calrira.expr;

/** Constructs a SetExpression from the given expression, using
    SetUtils.toSet. */

public class SetExpressionFactory implements ExpressionFactory<Expression, SetExpression>
{
   /**
    * Shared instance, since the factory holds no state.
    */
   public static final SetExpressionFactory INSTANCE = new SetExpressionFactory();

   public SetExpression makeExpression (Expression e, Environment env) throws EvaluationException
   {
      // Returns the argument itself when it is already a set.
      return SetUtils.toSet(e, env);
   }
}
