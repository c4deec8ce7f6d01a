/*
 * Turns a function descriptor into a string expression holding the environment's formatted text
 * for it, through one shared stateless instance.
 */
package calrira.function;

import calrira.expr.BasicStringExpression;
import calrira.expr.Environment;
import calrira.expr.ExpressionFactory;
import calrira.expr.StringExpression;

/**
 * Converts a FunctionDescriptor to a StringExpression.
 */
public class FunctionDescriptorExpressionFactory implements
  ExpressionFactory<FunctionDescriptor, StringExpression> {

  public static final FunctionDescriptorExpressionFactory INSTANCE =
    new FunctionDescriptorExpressionFactory();

  @Override
  public StringExpression makeExpression(FunctionDescriptor arg, Environment env) {
    // The result text is whatever the environment's format returns for the descriptor.
    return new BasicStringExpression(env.format(arg));
  }
}
