package calrira.expr;

/**
 * An expression that can be on the left side of an assignment--i.e. that may
 * contain a variable that can be modified.
 */

public interface AssignableExpression extends Expression {

  /** Assign the given expression to this object. 
   */
  public void assign(Expression expr, Environment env)
    throws EvaluationException;
}
