package calrira.function;

import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;

public interface FunctionDefinition extends Expression {

  public int getArgumentCount();

  public FunctionArgument getArgument(int i);

  /**
   * Lets FunctionCallExpression treat a call with constant arguments as constant and reuse its
   * first result.
   */
  public boolean isDeterministicAndHasNoSideeffects();

  public boolean shouldEvaluateFirst();

  public boolean hasNamedArguments();

  /**
   * Returns the type of the object this function returns as a string, or null if it returns
   * nothing.
   */
  public String getReturnTypeString();

  public Expression performEvaluation(Environment env, Expression args)
             throws EvaluationException;
}
