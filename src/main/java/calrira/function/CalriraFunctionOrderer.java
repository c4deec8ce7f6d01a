package calrira.function;

import calrira.errors.NotAnIntegerException;
import calrira.expr.BasicListExpression;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.InvalidArgumentException;

/**
 * Adapts a user-defined function to Orderer. The function gets the two values, plus data when it
 * is not null, and must return an integer; only the sign of that integer is used.
 */
public class CalriraFunctionOrderer implements Orderer {
  private FunctionDefinition sortFunc;
  private BasicListExpression args;

  public CalriraFunctionOrderer(FunctionDefinition func) {
    sortFunc = func;
    args = new BasicListExpression(2);
  }

  public int compare(Expression c1,
                     Expression c2,
                     Environment env,
                     Expression data)
    throws EvaluationException {
    // The args list is shared between calls, so it must not be modified concurrently.
    Expression ret;
    synchronized (args) {
      args.setChild(0, c1, env);
      args.setChild(1, c2, env);
      if (data != null) {
        args.setChild(2, data, env);
      }

      ret = env.getFunctionManager().execute(sortFunc, env, args,
          true, // auto-evaluate args
          null, // do not use object
          false // no caching
      );
    }
    int i;

    try {
      // A non-integer result is reported with both compared values, and data if present, so the
      // failing comparison can be identified.
      i = BuiltinFunctionSource.getBigIntegerValue(ret).signum();
    } catch (NotAnIntegerException e) {
      throw new InvalidArgumentException("Sorter: ordering function returned a non-integer value: " +
          env.format(ret) + " for values [" + env.format(c1) + ", " +
          env.format(c2) + "]" +
          (data != null ? ", data = " + env.format(data) : ""), ret);
    }

    // Convert arbitrarily large value into -1, 0, 1.
    return i < 0 ? -1 : (i > 0 ? 1 : 0);
  }

  /**
   * Returns the function definition for this orderer.
   */
  public FunctionDefinition getFunctionDefinition() {
    return sortFunc;
  }
}
